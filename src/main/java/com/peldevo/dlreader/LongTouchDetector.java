package com.peldevo.dlreader;

import android.content.Context;
import android.graphics.PointF;
import android.view.MotionEvent;

import com.peldevo.dlreader.jni.RMLog;

/**
 * A helper class to detect long touches on a view.
 * 
 * Delivers touch events through an {@link OnLongTouchListener},
 * in the following order:
 * <ol>
 * <li>Finger touches screen and is held in place. Long
 * press triggered by the Android framework, {@code onLongPressTriggered()}
 * is called with a MotionEvent.</li>
 * <li>Finger is lifted from the screen. Long touch completed
 * via {@code onLongTouchCompleted()}.</li>
 * </ol>
 * And most importantly:
 * <ol>
 * <li>Finger touches screen and is held in place. Long
 * press triggered by the Android framework, {@code onLongPressTriggered()}
 * is called with a {@link MotionEvent}.</li>
 * <li>Finger is moved on the screen, but still touching. If the finger
 * is moved more than {@code MOVEMENT_TOLERANCE} pixels from the original point
 * of contact, {@code onLongDragMoved()} is called with the most recent
 * {@link MotionEvent}.</li>
 * <li>Finger moves continuously; for each further move event,
 * {@code onLongDragMoved()} will be called.</li>
 * <li>Finger is lifted from the screen. Long drag completed via
 * {@code onLongDragCompleted()}.</li>
 * </ol>
 * 
 * The logic of this class can be inferred from the order of the method calls
 * reported, but a synopsis is provided here for convenience.
 */
public class LongTouchDetector {

	// Slop constant
	public static final int MOVEMENT_TOLERANCE = 10;
	
	// A representation of the current type of long touch event
	private enum LongTouchType {
		NONE,		// no event in progress
		LONG_TOUCH, // no movement tolerance exceeded
		LONG_DRAG	// movement tolerance exceeded, treat as a drag event
	}
	
	// Logging tag
	private static final String TAG = "DLReader [" + LongTouchDetector.class.getSimpleName() + "]";
	
	/**
	 * An interface for a class which can perform operations when a long
	 * touch is completed.
	 */
	public interface OnLongTouchListener {
		
		/**
		 * Called immediately after a long press event has been triggered.
		 * 
		 * @param event The {@link MotionEvent} carrying the touch information.
		 * @return {@code true} if the long touch was handled; {@code false} if it
		 * was not (passing it on to the system for further processing).
		 */
		public boolean onLongTouchStarted(MotionEvent event);
		
		/**
		 * Called immediately after a long touch has started and the user has
		 * lifted their finger without dragging it.
		 * 
		 * @param event The {@link MotionEvent} carrying the touch information.
		 * @return {@code true} if the long touch was handled; {@code false} if it
		 * was not (passing it on to the system for further processing).
		 */
		public boolean onLongTouchCompleted(MotionEvent event);
		
		/**
		 * Called when a long touch has started and the user has started to drag
		 * their finger along the screen.
		 * 
		 * @param event The {@link MotionEvent} carrying the touch information.
		 * @return {@code true} if the long drag move was handled; {@code false}
		 * if it was not (passing it on to the system for further processing).
		 */
		public boolean onLongDragMoved(MotionEvent event);
		
		/**
		 * Called when a long touch has started and the user has lifted their
		 * finger from the screen after dragging it.
		 * 
		 * @param event The {@link MotionEvent} carrying the touch information.
		 * @return {@code true} if the long drag completion event was handled;
		 * {@code false} if it was not (passing it on to the system for further
		 * processing).
		 */
		public boolean onLongDragCompleted(MotionEvent event);
	}
	
	// Declare the listener here so we can tell as quickly as possible whether
	// any events should be acted upon or not. Type is then used to track
	// exactly *what* these events should do.
	private LongTouchDetector.OnLongTouchListener listener;
	
	// Used to keep track of whether or not a long touch (or drag) is in progress
	private LongTouchDetector.LongTouchType type;
	
	// Point at which the user initially pressed down
	private PointF downLocation;
	
	/**
	 * Creates a new {@code LongTouchDetector} using the given {@link OnLongTouchListener}.
	 * 
	 * @param ctx The current context.
	 * @param ln The {@link OnLongTouchListener} to notify for long touch events.
	 */
	public LongTouchDetector(Context ctx, LongTouchDetector.OnLongTouchListener ln) {
		// type starts at NONE, so ACTION_UP and ACTION_MOVE are ignored until
		// onLongPressTriggered() runs.
		listener = ln;
		type = LongTouchType.NONE;
	}
	
	/**
	 * Called to alert the system that a long touch event has been detected.
	 * 
	 * @param event The event causing the long touch to be detected.
	 * @return {@code true} if handled by this detector (or rather this
	 * class' {@link LongTouchDetector.OnLongTouchListener}); {@code false} otherwise.
	 */
	public boolean onLongPressTriggered(MotionEvent event) {
		
		// type and downLocation are set together, so downLocation is never null while type is
		// LONG_TOUCH or LONG_DRAG.
		type = LongTouchType.LONG_TOUCH;
		downLocation = new PointF(event.getX(), event.getY());
		
		return listener.onLongTouchStarted(event);
	}
	
	/**
	 * Called to alert the system that a touch event has been detected. If a
	 * long touch is in progress and finishes (is released by the user) without
	 * moving too much, a long touch completion is reported; otherwise it is
	 * treated as a long drag.
	 * 
	 * @param event The event which may have triggered the touch event or one
	 * of its consequences.
	 * @return {@code true} if handled by this detector (or rather this class'
	 * {@link LongTouchDetector.OnLongTouchListener}); {@code false} otherwise.
	 */
	public boolean onTouchEvent(MotionEvent event) {
		
		boolean consumed = false;
		
		// getActionMasked() strips the pointer index, so secondary-finger actions arrive as
		// ACTION_POINTER_DOWN/UP and fall through to default.
		final int action = event.getActionMasked();
		
		switch(action) {
		
		// With type NONE, an up event returns false, so ordinary taps pass on to the caller's
		// other handling.
		case MotionEvent.ACTION_UP:
			// User released their finger
			
			switch (type) {
			case LONG_TOUCH:
				RMLog.d(TAG, "Long touch event detected!");
				// Reset before the listener runs, so a listener that starts a new long press is
				// not overwritten.
				type = LongTouchType.NONE;
				
				if (listener != null) {
					consumed = listener.onLongTouchCompleted(event);
				}
				break;
			case LONG_DRAG:
				RMLog.d(TAG, "Long drag completed event detected!");
				type = LongTouchType.NONE;
				
				if (listener != null) {
					consumed = listener.onLongDragCompleted(event);
				}
				break;
			default:
				break;
			}
			
			break;
		case MotionEvent.ACTION_MOVE:
			// User moved their finger
			
			switch (type) {
			// Distance is always measured from the original down point, not the previous move, so
			// slow drift still adds up to a drag.
			case LONG_TOUCH:				
				PointF moveLocation = new PointF(event.getX(), event.getY());
				
				// Create a vector representing the difference between the previous
				// point (down location) and the latest point (move location)
				PointF moveVector = new PointF(moveLocation.x - downLocation.x, moveLocation.y - downLocation.y);

				// If the length of the vector is greater than the tolerance, treat
				// this as a drag.
				// LongDrag completed through an ACTION_UP event
				if (moveVector.length() > LongTouchDetector.MOVEMENT_TOLERANCE) {
					// One-way: once LONG_DRAG, moving back inside the tolerance does not return to
					// LONG_TOUCH before the finger lifts. Moves within tolerance return false and
					// are not reported.
					type = LongTouchType.LONG_DRAG;
					
					RMLog.d(TAG, "Long drag movement event detected!");
					if (listener != null) {
						consumed = listener.onLongDragMoved(event);
					}
				}
				break;
			case LONG_DRAG:
				RMLog.d(TAG, "Long drag movement event detected!");
				
				if (listener != null) {
					consumed = listener.onLongDragMoved(event);
				}
				break;
			default:
				break;
			}
			
			break;
		// The listener gets no completion call on cancel; a started touch or drag ends silently.
		case MotionEvent.ACTION_CANCEL:
			// The gesture was cancelled
			
			// This type of LongTouch event can be treated as nonexistent
			type = LongTouchDetector.LongTouchType.NONE;
			
			// No longer consuming these events	
			break;
		default:
			break;
		}
		
		return consumed;
	}
}
