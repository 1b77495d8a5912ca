package com.peldevo.dlreader;

import android.view.MotionEvent;

/**
 * An interface for a class that wants to be informed about various
 * PageView events as they happen.
 * <p/>
 * 
 * The PageView calls these methods when the indicated events occur.
 * Most methods simply return the information. It is up to the caller
 * of the method to determine whether the given event should be
 * ignored or not (e.g. turning to a new page when a swipe gesture
 * is detected AND the edge of a page is visible).
 * <p/>
 * 
 * One of these methods, {@link PageViewEventListener#onUnhandledSingleTap(MotionEvent)}
 * ("Single Tap") returns a boolean and must be handled by the caller.
 */
public interface PageViewEventListener {
	
	/**
	 * Should be called when a <strong>nonconsumed</strong> single tap gesture
	 * occurs. If the event was handled (consumed) by this method, implementations
	 * of the PageViewEventListener should return <code>true</code>, preventing
	 * other views on the screen from processing the click. If the event was <em>not</em>
	 * handled (consumed), the implementation should return <code>false</code>.
	 * 
	 * @param e The event information.
	 * @return <code>true</code> if the event was handled (consumed), <code>false</code>
	 * otherwise. If this method returns <code>true</code>, the tap event will not propagate
	 * any further.
	 */
	public boolean onUnhandledSingleTap(MotionEvent e);
	
	/**
	 * Called when the page scale changes.
	 * 
	 * @param pageScale The page zoom ratio.
	 */
	 public void onScaleChanged(float pageScale);
	
	/**
	 * A method called each time the page pans.
	 * 
	 * @param deltaX Change in X.
	 * @param deltaY Change in Y.
	 */
	public void onPanChanged(float deltaX, float deltaY);
	
	/**
	 * Used to tell the app whether the left edge of the page is visible.
	 * 
	 * @param isLeftEdgeVisible Whether the left edge of the page is on-screen.
	 */
	public void onPageLeftEdgeVisible(boolean isLeftEdgeVisible);

	/**
	 * Used to tell the app whether the right edge of the page is visible.
	 * 
	 * @param isRightEdgeVisible Whether the right edge of the page is on-screen.
	 */
	public void onPageRightEdgeVisible(boolean isRightEdgeVisible);

	/**
	 * Used to tell the app whether the top edge of the page is visible.
	 * 
	 * @param isTopEdgeVisible Whether the top edge of the page is on-screen.
	 */
	public void onPageTopEdgeVisible(boolean isTopEdgeVisible);

	/**
	 * Used to tell the app whether the bottom edge of the page is visible.
	 * 
	 * @param isBottomEdgeVisible Whether the bottom edge of the page is on-screen.
	 */
	public void onPageBottomEdgeVisible(boolean isBottomEdgeVisible);
	
}
