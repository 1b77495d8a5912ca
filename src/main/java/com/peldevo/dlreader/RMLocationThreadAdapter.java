package com.peldevo.dlreader;

import com.jalnolix.mondo.MondoApplication;
import com.peldevo.dlreader.jni.RMLocation;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;

import junit.framework.Assert;
import junit.framework.AssertionFailedError;

/**
 * Contains static methods around RMSDK JNI methods for RMLocations, passing them through
 * a Future to ensure they're called on the SDK thread.
 */

public class RMLocationThreadAdapter {
	/**
	 * Blocks until the release has run on the SDK thread.
	 */
	public static void release(final RMLocation location) {
		Runnable release = new Runnable() { public void run() { location.release(); }};
		Future<?> releaseFuture = MondoApplication.submitRMSDKOperation(release);
		try { releaseFuture.get(); 				
		} catch (Exception e) { e.printStackTrace(); }		
	}
	
	/**
	 * Reads the position on the SDK thread and blocks until it is available. Returns -1, the
	 * position RMLocation holds before one is read, on failure.
	 */
	public static double getPagePosition(final RMLocation location) {
		Double retVal = -1.0;
		Callable<Double> getPagePosition = new Callable<Double>() {
		    public Double call() {
		    	return location.getPagePosition();
		    }
		};
		Future<Double> getPagePositionFuture = MondoApplication.submitRMSDKOperation(getPagePosition);
		try { 
			retVal = getPagePositionFuture.get();
		} catch (Exception e) { e.printStackTrace(); }
		return retVal;
	}
	
	/**
	 * Returns null on failure.
	 */
	public static String getBookmark(final RMLocation location) {
		String retVal = null;
		Callable<String> getBookmark = new Callable<String>() {
		    public String call() {
		    	return location.getBookmark();
		    }
		};
		Future<String> getBookmarkFuture = MondoApplication.submitRMSDKOperation(getBookmark);
		try { 
			retVal = getBookmarkFuture.get();
		} catch (Exception e) { e.printStackTrace(); }
		return retVal;
	}
	
	/**
	 * Compares on the SDK thread and blocks for the result. AssertionFailedError is declared
	 * because of the range check below.
	 */
	public static int compareTo(final RMLocation location, final RMLocation another) throws AssertionFailedError {
		Integer retVal = -2;
		Callable<Integer> compareTo = new Callable<Integer>() {
		    public Integer call() {
		    	return location.compareTo(another);
		    }
		};
		Future<Integer> compareToFuture = MondoApplication.submitRMSDKOperation(compareTo);
		try { 
			retVal = compareToFuture.get();
		} catch (Exception e) { e.printStackTrace(); }
		// Accepts only -1, 0 or 1. Any other value, such as 2 for "after" or the -2 a failed
		// comparison leaves, throws here instead of being returned.
		Assert.assertTrue((retVal == -1) || (retVal == 0) || (retVal == 1));
		return retVal;
	}
}
