package com.peldevo.dlreader;

import android.os.Parcelable;
import android.view.View;

/**
 * A {@code PageTurnerAdapter} controls the behavior of views in a {@link PageTurner}. It
 * is responsible for creating the pages to display and retrieving them as needed. Classes
 * providing the core ACS4 book-viewing functionality use {@code PageTurnerAdapter} to provide
 * reflowable document support.
 * 
 * The following methods are mandatory to implement for every {@code PageTurnerAdapter}:
 * <ul>
 * <li>{@link #destroyItem(View, String, Object)}</li>
 * <li>{@link #instantiateCurrentItem(View)}</li>
 * <li>{@link #isViewFromObject(View, Object)}</li>
 * <li>{@link #restoreState(Parcelable, ClassLoader)}</li>
 * <li>{@link #saveState()}</li>
 * </ul>
 * 
 * Other useful methods (which are optional) are:
 * <ul>
 * <li>{@link #getItemPosition(Object)}</li>
 * </ul>
 */
public abstract class PageTurnerAdapter {
	
	/**
	 * This constant indicates that the position of the element in the {@link PageTurner} has not
	 * changed. It is regarded as a "default" response.
	 * @see PageTurnerAdapter#getItemPosition(Object)
	 */
	public static final int POSITION_UNCHANGED = -1;
	
	/**
	 * This is used by the {@link PageTurner} to indicate that the position of the element in
	 * question is no longer present or an instance of the element could not be found.
	 * @see PageTurnerAdapter#getItemPosition(Object)
	 */
	public static final int POSITION_NONE = -2;
    
    /**
     * Called to cleanly terminate an object instance in a {@link PageTurner}.
     * 
     * @param container The {@link View} containing the object to remove.
     * @param id The identifier of the object to remove.
     * @param pageObject The element to remove from the {@link PageTurner}.
     */
    public abstract void destroyItem(View container, String id, Object pageObject);
	
	/**
	 * Called to create and return the current item to be placed in a {@link PageTurner}.
	 * 
	 * @param container The {@link View} into which the object is being added.
	 * @return A reference corresponding to the added element.
	 */
    public abstract Object instantiateCurrentItem(View container);
	
	/**
	 * Checks whether an arbitrary {@link View} associates with a {@code pageObject}.
	 * 
	 * @param view The {@link View} to check for association.
	 * @param pageObject A reference passed by the {@link PageTurner} to the adapter to represent
	 * the current element in the {@code PageTurner}.
	 * @return Whether or not a given {@link View} is associated with an object.
	 */
    public abstract boolean isViewFromObject(View view, Object pageObject);
	
	/**
	 * Called to restore a previously saved state of the adapter.
	 * 
	 * @param savedState An opaque {@link Parcelable} representing the saved state.
	 * @param loader The {@link ClassLoader} for deserialization of arbitrary objects.
	 */
	public abstract void restoreState(Parcelable savedState, ClassLoader loader);
	
	/**
	 * Called to determine the current state of an object within a {@link PageTurner}, and its
	 * pagination information.
	 *
	 * @return A {@link Parcelable} representing the current state of an object within a
	 * {@code PageTurner}, and its pagination information.
	 */
	public abstract Parcelable saveState();
	
	/**
	 * Called to determine whether an object's position has changed.
	 * 
	 * @param object The {@code pageObject} reference of the object to check.
	 * @return {@code POSITION_UNCHANGED} if the object remains in the same position; otherwise,
	 * its new position, or {@code POSITION_NONE} to indicate that the object is no longer in
	 * the {@link PageTurner}. This default implementation always returns
	 * {@code POSITION_UNCHANGED}.
	 */
	public int getItemPosition(Object object) {
        // Default reports every page as staying put, so the PageTurner never repositions or drops
        // a page. Override it when pages move or go away, returning POSITION_NONE for removed
        // pages.
        return POSITION_UNCHANGED;
    }
}
