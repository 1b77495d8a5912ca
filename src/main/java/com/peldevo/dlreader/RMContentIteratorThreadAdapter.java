/*
 * Static helpers for an RMContentIterator: each wraps one iterator method in a Callable or
 * Runnable, passes it to MondoApplication.submitRMSDKOperation and waits on the returned Future's
 * get(), so the caller blocks until the iterator call has run. Exceptions from the call or the
 * wait are printed, and the helper returns null, or simply returns for release.
 */
package com.peldevo.dlreader;

import com.jalnolix.mondo.MondoApplication;
import com.peldevo.dlreader.jni.RMContentIterator;
import com.peldevo.dlreader.jni.RMLocation;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;

/**
 * Contains static methods around RMSDK JNI methods for RMContentIterators, passing them through
 * a Future to ensure they're called on the SDK thread.
 */

public class RMContentIteratorThreadAdapter {
	/**
	 * Waits for iterator.release() to finish, so any helper called after it on the same thread
	 * runs later than the release; a failure is printed and not rethrown.
	 */
	public static void release(final RMContentIterator iterator) {
		Runnable release = new Runnable() { public void run() { iterator.release(); }};
		Future<?> releaseFuture = MondoApplication.submitRMSDKOperation(release);
		try { releaseFuture.get(); 
		} catch (Exception e) { e.printStackTrace(); }		
	}
	
	public static RMLocation getCurrentLocation(final RMContentIterator iterator) {
		RMLocation retVal = null;
		Callable<RMLocation> getCurrentLocation = new Callable<RMLocation>() {
		    public RMLocation call() {
		    	return iterator.getCurrentLocation();
		    }
		};
		Future<RMLocation> getCurrentLocationFuture = MondoApplication.submitRMSDKOperation(getCurrentLocation);
		try { 
			retVal = getCurrentLocationFuture.get(); 
		} catch (Exception e) { e.printStackTrace(); }
		return retVal;
	}
	
	/**
	 * The flags go to next() unchanged, as they do for previous(); a null result means either the
	 * iterator returned null or the call failed.
	 */
	public static String next(final RMContentIterator iterator, final int flags) {
		String retVal = null;
		Callable<String> next = new Callable<String>() {
		    public String call() {
		    	return iterator.next(flags);
		    }
		};
		Future<String> nextFuture = MondoApplication.submitRMSDKOperation(next);
		try { 
			retVal = nextFuture.get(); 
		} catch (Exception e) { e.printStackTrace(); }
		return retVal;
	}
	
	public static String previous(final RMContentIterator iterator, final int flags) {
		String retVal = null;
		Callable<String> previous = new Callable<String>() {
		    public String call() {
		    	return iterator.previous(flags);
		    }
		};
		Future<String> previousFuture = MondoApplication.submitRMSDKOperation(previous);
		try { 
			retVal = previousFuture.get(); 
		} catch (Exception e) { e.printStackTrace(); }
		return retVal;
	}	
	
	/**
	 * charsToGet goes to the iterator as given, and the whitespace collapsing happens in the
	 * iterator call; this helper only forwards the count and returns the string.
	 */
	public static String getNextNCharsAndCollapseWhitespace(final RMContentIterator iterator, final int charsToGet) {
		String retVal = null;
		Callable<String> getNextNChars = new Callable<String>() {
		    public String call() {
		    	return iterator.getNextNCharsAndCollapseWhitespace(charsToGet);
		    }
		};
		Future<String> getNextNCharsFuture = MondoApplication.submitRMSDKOperation(getNextNChars);
		try { 
			retVal = getNextNCharsFuture.get(); 
		} catch (Exception e) { e.printStackTrace(); }
		return retVal;
	}

	public static String getPreviousNCharsAndCollapseWhitespace(final RMContentIterator iterator, final int charsToGet) {
		String retVal = null;
		Callable<String> getPrevNChars = new Callable<String>() {
		    public String call() {
		    	return iterator.getPreviousNCharsAndCollapseWhitespace(charsToGet);
		    }
		};
		Future<String> getPrevNCharsFuture = MondoApplication.submitRMSDKOperation(getPrevNChars);
		try { 
			retVal = getPrevNCharsFuture.get(); 
		} catch (Exception e) { e.printStackTrace(); }
		return retVal;
	}
}
