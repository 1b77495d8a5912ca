package com.peldevo.dlreader;

import com.jalnolix.mondo.MondoApplication;
import com.peldevo.dlreader.jni.RMTocItem;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;

/**
 * Static class used to perform {@link RMTocItem} operations on the RMSDK thread.
 * Note also that all calls are synchronous Java calls.
 */
public class RMTocItemThreadAdapter {

	/**
	 * See {@link RMTocItem#release()}
	 * @param tocItem must not be null
	 */
	public static void release(final RMTocItem tocItem) {
        // Each wrapper hands the native call to the RMSDK thread and blocks on Future.get until it
        // finishes, so callers see a plain synchronous call.
        Runnable release = new Runnable() {

			@Override
			public void run() {
				tocItem.release();
			}
        	
        };
        Future<?> releaseFuture = MondoApplication.submitRMSDKOperation(release);
        try {
        	// Any failure, including an exception from the native release, is printed and
        	// swallowed. The caller gets no signal that the release did not happen.
        	releaseFuture.get();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * See {@link RMTocItem#getLocation()}
	 * @param tocItem must not be null
	 * @return May return null
	 */
	public static String getLocation(final RMTocItem tocItem) {
		// Stays null when the task fails or the wait is interrupted, so a null result can mean
		// either no location or a failed call.
		String retVal = null;
        Callable<String> getLocation = new Callable<String>() {

			@Override
			public String call() {
				return tocItem.getLocation();
			}
        	
        };
        Future<String> getLocationFuture = MondoApplication.submitRMSDKOperation(getLocation);
        try {
        	retVal = getLocationFuture.get();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return retVal;
	}
	
	/**
	 * See {@link RMTocItem#setLocation(String)}
	 * @param tocItem must not be null
	 */
	public static void setLocation(final RMTocItem tocItem, final String location) {
        Runnable setLocation = new Runnable() {

			@Override
			public void run() {
				tocItem.setLocation(location);
			}
        	
        };
        // Blocking here means the new value is in place before this method returns, so a later
        // getLocation from the same caller reads it.
        Future<?> setLocationFuture = MondoApplication.submitRMSDKOperation(setLocation);
        try {
        	setLocationFuture.get();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * See {@link RMTocItem#getTitle()}
	 * @param tocItem must not be null
	 * @return May return null
	 */
	public static String getTitle(final RMTocItem tocItem) {
		String retVal = null;
        Callable<String> getTitle = new Callable<String>() {

			@Override
			public String call() {
				return tocItem.getTitle();
			}
        	
        };
        Future<String> getTitleFuture = MondoApplication.submitRMSDKOperation(getTitle);
        try {
        	retVal = getTitleFuture.get();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return retVal;
	}
	
	/**
	 * See {@link RMTocItem#setTitle(String)}
	 * @param tocItem must not be null
	 */
	public static void setTitle(final RMTocItem tocItem, final String title) {
        Runnable setTitle = new Runnable() {

			@Override
			public void run() {
				tocItem.setTitle(title);
			}
        	
        };
        Future<?> setTitleFuture = MondoApplication.submitRMSDKOperation(setTitle);
        try {
        	setTitleFuture.get();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * See {@link RMTocItem#getChild(int)}
	 * @return May return null
	 */
	public static RMTocItem getChild(final RMTocItem tocItem, final int index) {
		// Null is also returned when the task fails, not only when the item has no child at this
		// index.
		RMTocItem retVal = null;
        Callable<RMTocItem> getChild = new Callable<RMTocItem>() {

			@Override
			public RMTocItem call() {
				return tocItem.getChild(index);
			}
        	
        };
        Future<RMTocItem> getChildFuture = MondoApplication.submitRMSDKOperation(getChild);
        try {
        	retVal = getChildFuture.get();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return retVal;
	}
	
	/**
	 * See {@link RMTocItem#getChildCount()}
	 * @return May return zero
	 */
	public static int getChildCount(final RMTocItem tocItem) {
		// Zero is returned on failure too, which looks the same as an item with no children.
		int retVal = 0;
        Callable<Integer> getChildCount = new Callable<Integer>() {

			@Override
			public Integer call() {
				return tocItem.getChildCount();
			}
        	
        };
        Future<Integer> getChildCountFuture = MondoApplication.submitRMSDKOperation(getChildCount);
        try {
        	retVal = getChildCountFuture.get();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return retVal;
	}
}
