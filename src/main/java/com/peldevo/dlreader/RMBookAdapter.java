/*
 * Wraps one RMBook so that each call to it, whether a query, a navigation step or a layout
 * setting, is packed into a Callable or Runnable, passed to MondoApplication.submitRMSDKOperation,
 * and awaited through the returned Future's get(). Apart from getBook, and getTextBoxes when it is
 * given no range, every method blocks its caller until the book call has finished. Calls made one
 * after another from one thread therefore reach the book in that same order. Any exception from
 * the task or from the wait is caught and printed, and the method returns its starting value
 * instead: null, false, 0, -1, an empty RectF or an empty list.
 */
package com.peldevo.dlreader;

import android.graphics.Matrix;
import android.graphics.RectF;
import android.util.Log;

import com.jalnolix.mondo.MondoApplication;
import com.peldevo.dlreader.jni.RMBook;
import com.peldevo.dlreader.jni.RMBook.PageProgressionDirection;
import com.peldevo.dlreader.jni.RMBook.PagingMode;
import com.peldevo.dlreader.jni.RMContentIterator;
import com.peldevo.dlreader.jni.RMLocation;
import com.peldevo.dlreader.jni.RMTocItem;

import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

public class RMBookAdapter {
	private static final String TAG = "DLReader [BookAdapter]";
	/**
	 * The wrapped book; every method other than getBook touches it only inside a submitted task,
	 * never on the calling thread.
	 */
	private RMBook mBook;
	
	/**
	 * Keeps the given book as it is; nothing here checks it or submits any work.
	 */
	public RMBookAdapter(RMBook book) {
		mBook = book;
	}
	
	/**
	 * Hands out the raw book, so calls made on it directly skip the submit-and-wait path that
	 * every other method here uses.
	 */
	public RMBook getBook() { return mBook; }
	
	public boolean laterPagesAvailable() {
		// The default stays false on any failure; if the future yields null, the unboxing into
		// this primitive throws inside the try below, is caught there, and false is returned too.
		boolean retVal = false;
		Callable<Boolean> laterPagesAvailable = new Callable<Boolean>() {
		    public Boolean call() {
		    	// Negates isLastScreen, so the answer is true exactly when the book does not
		    	// report being on its last screen.
		    	return !mBook.isLastScreen();
		    }
		};
		Future<Boolean> laterPagesFuture = MondoApplication.submitRMSDKOperation(laterPagesAvailable);
		try {
			// get() waits for the task to finish; an ExecutionException from the book call or an
			// interruption of the wait lands in the catch and leaves false.
			retVal = laterPagesFuture.get();
		} catch (Exception e) { e.printStackTrace(); }
		return retVal;   
	}
	
	public boolean earlierPagesAvailable() {
		boolean retVal = false;
		Callable<Boolean> earlierPagesAvailable = new Callable<Boolean>() {
		    public Boolean call() {
		    	return !mBook.isFirstScreen();
		    }
		};
		Future<Boolean> earlierPagesFuture = MondoApplication.submitRMSDKOperation(earlierPagesAvailable);
		try {
			retVal = earlierPagesFuture.get();
		} catch (Exception e) { e.printStackTrace(); }
		return retVal;   
	}
	  
	public void moveToNextLocation() {
		// The screen change itself runs in the task; because this waits on get(), a later call
		// such as getCurrentLocation runs only after the move has finished.
		Runnable nextScreen = new Runnable() { public void run() { mBook.nextScreen(); }};
		Future<?> nextScreenFuture = MondoApplication.submitRMSDKOperation(nextScreen);
		try { nextScreenFuture.get();
		} catch (Exception e) { e.printStackTrace(); }
	}
	
	public void moveToPreviousLocation() {
		Runnable prevScreen = new Runnable() { public void run() { mBook.previousScreen(); }};
		Future<?> prevScreenFuture = MondoApplication.submitRMSDKOperation(prevScreen);
		try { prevScreenFuture.get();
		} catch (Exception e) { e.printStackTrace(); }
	}
	
	public String getCurrentLocation() {
		String retVal = null;
		Callable<String> getCurrentLocation = new Callable<String>() {
		    public String call() {
		    	return mBook.getCurrentLocation();
		    }
		};
		Future<String> laterPagesFuture = MondoApplication.submitRMSDKOperation(getCurrentLocation);
		try { 
			retVal = laterPagesFuture.get();
			// Logging happens only after a successful get(), so a failed call prints a stack trace
			// but writes no location log line.
			Log.d(TAG, "getCurrentLocation(): " + retVal);
		} catch (Exception e) { e.printStackTrace();
		}
		return retVal;
	}	
	
	public  String getStartOfCurrentScreen() {
		String retVal = null;
		Callable<String> getStartOfScreen = new Callable<String>() {
		    public String call() {
		    	return mBook.getStartOfCurrentScreen();
		    }
		};
		Future<String> getStartScreenFuture = MondoApplication.submitRMSDKOperation(getStartOfScreen);
		try { 
			retVal = getStartScreenFuture.get();
			Log.d(TAG, "startOfCurrentScreen() " + retVal);
		} catch (Exception e) { e.printStackTrace();
		}
		return retVal;
	}

	public double getStartPosOfCurrentScreen() {
		// Returns 0 both when the call fails and when the future yields null, because the unboxing
		// into this double happens inside the try and its exception is caught.
		double retVal = 0;
		Callable<Double> getStartOfScreen = new Callable<Double>() {
		    public Double call() {
		    	return mBook.getStartPosOfCurrentScreen();
		    }
		};
		Future<Double> getStartScreenFuture = MondoApplication.submitRMSDKOperation(getStartOfScreen);
		try { 
			retVal = getStartScreenFuture.get();
			Log.d(TAG, "startPosOfCurrentScreen() " + retVal);
		} catch (Exception e) { e.printStackTrace();
		}
		return retVal;
	}
	
	public  String getEndOfCurrentScreen() {
		String retVal = null;
		Callable<String> getEndOfScreen = new Callable<String>() {
		    public String call() {
		    	return mBook.getEndOfCurrentScreen();
		    }
		};
		Future<String> getEndScreenFuture = MondoApplication.submitRMSDKOperation(getEndOfScreen);
		try { 
			retVal = getEndScreenFuture.get();
		} catch (Exception e) { e.printStackTrace();
		}
		return retVal;
	}
	
	public double getEndPosOfCurrentScreen() {
		double retVal = 0;
		Callable<Double> getEndOfScreen = new Callable<Double>() {
		    public Double call() {
		    	return mBook.getEndPosOfCurrentScreen();
		    }
		};
		Future<Double> getEndScreenFuture = MondoApplication.submitRMSDKOperation(getEndOfScreen);
		try { 
			retVal = getEndScreenFuture.get();
			Log.d(TAG, "endPosOfCurrentScreen() " + retVal);
		} catch (Exception e) { e.printStackTrace();
		}
		return retVal;
	}

	public  String getBeginningLocation() {
		String retVal = null;
		Callable<String> getBeginningLocation = new Callable<String>() {
		    public String call() {
		    	return mBook.getBeginningLocation();
		    }
		};
		Future<String> getBeginningLocFuture = MondoApplication.submitRMSDKOperation(getBeginningLocation);
		try { 
			retVal = getBeginningLocFuture.get();
		} catch (Exception e) { e.printStackTrace();
		}
		return retVal;
	}

	public  String getEndLocation() {
		String retVal = null;
		Callable<String> getEndLocation = new Callable<String>() {
		    public String call() {
		    	return mBook.getEndLocation();
		    }
		};
		Future<String> getEndLocFuture = MondoApplication.submitRMSDKOperation(getEndLocation);
		try { 
			retVal = getEndLocFuture.get();
		} catch (Exception e) { e.printStackTrace();
		}
		return retVal;
	}
	
	/**
	 * Both location strings are passed to the book unchanged; a failed call returns 0 and skips
	 * the log line, which records only results that actually came back.
	 */
	public int compareLocations(final String loc1, final String loc2) {
		int retVal = 0;
		Callable<Integer> compareLocations = new Callable<Integer>() {
		    public Integer call() {
		    	return mBook.compareLocations(loc1, loc2);
		    }
		};
		Future<Integer> compareLocFuture = MondoApplication.submitRMSDKOperation(compareLocations);
		try { 
			retVal = compareLocFuture.get();
			Log.d(TAG, "compare " + loc1 + " to " + loc2 + " = " + retVal);
		} catch (Exception e) { e.printStackTrace();
		}
		return retVal;
	}	
	
	public void jumpToLocation(final String loc) {
		// The log line below runs only after get() returns normally, so a failed jump prints a
		// stack trace but no jumped-to entry.
		Runnable jumpToLoc = new Runnable() { public void run() { mBook.jumpToLocation(loc); }};
		Future<?> jumpToLocFuture = MondoApplication.submitRMSDKOperation(jumpToLoc);
		try { 
			jumpToLocFuture.get(); 
			Log.d(TAG, "jumped to loc " + loc);
		} catch (Exception e) { e.printStackTrace(); }
	}
	
	/**
	 * Like the other members, this reads the book through the SDK queue and blocks. A failed read
	 * gives left to right.
	 */
	public boolean isRightToLeft() {
		Boolean retVal = false;
		Callable<Boolean> isRightToLeft = new Callable<Boolean>() {
		    public Boolean call() {
		    	return mBook.getPageDirection() == PageProgressionDirection.RIGHT_TO_LEFT;
		    }
		};
		try { 
			retVal = MondoApplication.submitRMSDKOperation(isRightToLeft).get();
		} catch (Exception e) { e.printStackTrace();
		}
		Log.d(TAG, "isRightToLeft() " + retVal);
		return retVal;
	}

	public int getCurrentPageNumber() {
		// Stays -1 when the book call fails or the wait is interrupted.
		Integer retVal = -1;
		Callable<Integer> getCurrentPageNumber = new Callable<Integer>() {
		    public Integer call() {
		    	return mBook.getCurrentPageNumber();
		    }
		};
		Future<Integer> getPageNumberFuture = MondoApplication.submitRMSDKOperation(getCurrentPageNumber);
		try { 
			retVal = getPageNumberFuture.get();
		} catch (Exception e) { e.printStackTrace();
		}
		return retVal;
	}
	
	public int getPageCount() {
		// Stays -1 on any failure, the same default getCurrentPageNumber uses.
		Integer retVal = -1;
		Callable<Integer> getPageCount = new Callable<Integer>() {
		    public Integer call() {
		    	return mBook.getPageCount();
		    }
		};
		Future<Integer> getPageCountFuture = MondoApplication.submitRMSDKOperation(getPageCount);
		try { 
			retVal = getPageCountFuture.get();
		} catch (Exception e) { e.printStackTrace();
		}
		return retVal;
	}

	/**
	 * This int overload, like the double overload below, goes through the SDK queue and blocks.
	 */
	public void jumpToPage(final int pageNum) {
		Runnable jumpToPage = new Runnable() { public void run() { mBook.jumpToPage(pageNum); }};
		Future<?> jumpToPageFuture = MondoApplication.submitRMSDKOperation(jumpToPage);
		try { jumpToPageFuture.get(); 
		} catch (Exception e) { e.printStackTrace(); }
	}
	
	/**
	 * Java picks this overload for a double argument and the int one above for an int, so
	 * jumpToPage(3) runs the int version and jumpToPage(2.5) runs this one; each forwards its
	 * argument with its declared type.
	 */
	public void jumpToPage(final double pageNum) {
		Runnable jumpToPage = new Runnable() { public void run() { mBook.jumpToPage(pageNum); }};
		Future<?> jumpToPageFuture = MondoApplication.submitRMSDKOperation(jumpToPage);
		try { jumpToPageFuture.get(); 
		} catch (Exception e) { e.printStackTrace(); }
	}

	public void setViewport(final double width, final double height) {
		// Because this waits for the book to apply the viewport, any call made afterwards on the
		// same thread runs after the new width and height are set.
		Runnable setViewport = new Runnable() { public void run() { mBook.setRendererViewport(width, height); }};
		Future<?> setViewportFuture = MondoApplication.submitRMSDKOperation(setViewport);
		try { setViewportFuture.get(); 
		} catch (Exception e) { e.printStackTrace(); }
	}
	
	/**
	 * setFontSize and getFontSize each wait for their task, so a getFontSize issued after
	 * setFontSize on the same thread reads the book after the new size has been applied.
	 */
	public void setFontSize(final double size) {
		Runnable setFontSize = new Runnable() { public void run() { mBook.setFontSize(size); }};
		Future<?> setFontSizeFuture = MondoApplication.submitRMSDKOperation(setFontSize);
		try { setFontSizeFuture.get(); 
		} catch (Exception e) { e.printStackTrace(); }		
	}
	
	public double getFontSize() {
		// Stays 0.0 when the call fails.
		Double retVal = 0.0;
		Callable<Double> getFontSize = new Callable<Double>() {
		    public Double call() {
		    	return mBook.getFontSize();
		    }
		};
		Future<Double> getFontSizeFuture = MondoApplication.submitRMSDKOperation(getFontSize);
		try { 
			retVal = getFontSizeFuture.get();
		} catch (Exception e) { e.printStackTrace();
		}
		return retVal;
	}
	
	public void setPageMode(final PagingMode pageMode) {
		Runnable setPageMode = new Runnable() { public void run() { mBook.setPageMode(pageMode); }};
		Future<?> setPageModeFuture = MondoApplication.submitRMSDKOperation(setPageMode);
		try { setPageModeFuture.get(); 
		} catch (Exception e) { e.printStackTrace(); }	
	}	
	
	public PagingMode getPageMode() {
		// Stays null when the call fails, so callers receive null rather than any PagingMode
		// value.
		PagingMode retVal = null;
		Callable<PagingMode> getPageMode = new Callable<PagingMode>() {
		    public PagingMode call() {
		    	return mBook.getPageMode();
		    }
		};
		Future<PagingMode> getPageModeFuture = MondoApplication.submitRMSDKOperation(getPageMode);
		try { 
			retVal = getPageModeFuture.get();
		} catch (Exception e) { e.printStackTrace(); }
		return retVal;
	}
	
	public RectF getNaturalSize() {
		// Starts as an empty RectF, so a failed call returns an empty rectangle rather than null;
		// a null result from the book still replaces it and is returned as null.
		RectF retVal = new RectF();
		Callable<RectF> getNaturalSize = new Callable<RectF>() {
		    public RectF call() {
		    	return mBook.getNaturalSize();
		    }
		};
		Future<RectF> getNaturalSizeFuture = MondoApplication.submitRMSDKOperation(getNaturalSize);
		try { 
			retVal = getNaturalSizeFuture.get();
		} catch (Exception e) { e.printStackTrace(); }
		return retVal;
	}	
	
	public String getTextAtLocation(final String startLocation, final String endLocation) {
		String retVal = null;
		Callable<String> getTextAtLocation = new Callable<String>() {
		    public String call() {
		    	return mBook.getTextAtLocation(startLocation, endLocation);
		    }
		};
		Future<String> getTextAtLocationFuture = MondoApplication.submitRMSDKOperation(getTextAtLocation);
		try { 
			retVal = getTextAtLocationFuture.get();
		} catch (Exception e) { e.printStackTrace(); }
		return retVal;
	}	
	
	public ArrayList<RectF> getTextBoxes(final TextRange textRange, final boolean withTransform) {
		// A null range returns this new empty list without submitting anything; otherwise the
		// range works out its boxes against mBook inside the task, and a failure also leaves this
		// empty list.
		ArrayList<RectF> results = new ArrayList<RectF>();
		if (textRange != null) {
			Callable<ArrayList<RectF>> getTextBoxes = new Callable<ArrayList<RectF>>() {
				public ArrayList<RectF> call() {
					return textRange.getTextBoxes(mBook, withTransform);
				}
			};
			Future<ArrayList<RectF>> getTextBoxesFuture = MondoApplication.submitRMSDKOperation(getTextBoxes);
			try { 
				results = getTextBoxesFuture.get(); 
			} catch (Exception e) { e.printStackTrace(); }
		}
		return results;
	}
	
	/**
	 * Coordinates and flags go to the book untouched; a failed call returns null.
	 */
	public String hitTest(final double x, final double y, final int hitTestFlags) {
		String retVal = null;
		Callable<String> hitTest = new Callable<String>() {
		    public String call() {
		    	return mBook.hitTest(x, y, hitTestFlags);
		    }
		};
		Future<String> hitTestFuture = MondoApplication.submitRMSDKOperation(hitTest);
		try { 
			retVal = hitTestFuture.get();
		} catch (Exception e) { e.printStackTrace();
		}
		return retVal;
	}
	
	public RMLocation getLocationFromBookmark(final String bookmark) {
		RMLocation retVal = null;
		Callable<RMLocation> getLocationFromBookmark = new Callable<RMLocation>() {
		    public RMLocation call() {
		    	// Exceptions from the bookmark lookup are logged and turned into null inside the
		    	// task, so they never reach the outer get() as an ExecutionException; the outer
		    	// catch is left for failures of the wait itself.
		    	try {
		    		return mBook.getLocationFromBookmark(bookmark);
		    	} catch (Exception e) { 
		    		Log.e(TAG, "ERROR thrown in getLocationFromBookmark: " + e.toString());
		    	}
		    	return null;
		    }
		};
		Future<RMLocation> getLocationFromBookmarkFuture = MondoApplication.submitRMSDKOperation(getLocationFromBookmark);
		try { 
			retVal = getLocationFromBookmarkFuture.get();
		} catch (Exception e) {  e.printStackTrace(); }
		return retVal;
	}	
	
	public RMContentIterator getContentIterator(final RMLocation location) {
		RMContentIterator retVal = null;
		Callable<RMContentIterator> getContentIterator = new Callable<RMContentIterator>() {
		    public RMContentIterator call() {
		    	return mBook.getContentIterator(location);
		    }
		};
		Future<RMContentIterator> getContentIteratorFuture = MondoApplication.submitRMSDKOperation(getContentIterator);
		try { 
			retVal = getContentIteratorFuture.get();
		} catch (Exception e) { e.printStackTrace(); }
		return retVal;
	}
	
	/**
	 * The arrays are passed to the book as the same objects, not copied; whatever the task writes
	 * into them is visible to the caller once get() returns, since a task's actions happen-before
	 * its Future's get() completes. Returns false on failure.
	 */
	public boolean getWordBoundary(final double x, final double y, final int hitTestFlags, final long[] locations, final double[] wordBoundsDevice,
									final double[] wordBoundsDocument, final int pageNum, final boolean initSelection) {
		Boolean retVal = false;
		Callable<Boolean> getWordBoundary = new Callable<Boolean>() {
		    public Boolean call() {
		    	return mBook.getWordBoundary(x, y, hitTestFlags, locations, wordBoundsDevice, wordBoundsDocument, pageNum, initSelection);
		    }
		};
		Future<Boolean> getWordBoundaryFuture = MondoApplication.submitRMSDKOperation(getWordBoundary);
		try { 
			retVal = getWordBoundaryFuture.get();
		} catch (Exception e) { e.printStackTrace();
		}
		return retVal;
	}	
	
	public Matrix getNavigationMatrix() {
		// Stays null when the call fails.
		Matrix retVal = null;
		Callable<Matrix> getNavigationMatrix = new Callable<Matrix>() {
		    public Matrix call() {
		    	return mBook.getNavigationMatrix();
		    }
		};
		Future<Matrix> getNavigationMatrixFuture = MondoApplication.submitRMSDKOperation(getNavigationMatrix);
		try { 
			retVal = getNavigationMatrixFuture.get();
		} catch (Exception e) { e.printStackTrace(); }
		return retVal;
	}
	
	public void setNavigationMatrix(final Matrix m) {
		// The given Matrix is handed to the book inside the task as the same object.
		Runnable setNavigationMatrix = new Runnable() { public void run() { mBook.setNavigationMatrix(m); }};
		Future<?> setNavigationMatrixFuture = MondoApplication.submitRMSDKOperation(setNavigationMatrix);
		try { setNavigationMatrixFuture.get(); 
		} catch (Exception e) { e.printStackTrace(); }	
	}
	
	public boolean createRenderer() {
		// Returns false both when the book reports false and when the task fails, so the result
		// alone does not tell the two apart.
		Boolean retVal = false;
		Callable<Boolean> createRenderer = new Callable<Boolean>() {
		    public Boolean call() {
		    	return mBook.createRenderer();
		    }
		};
		Future<Boolean> createRendererFuture = MondoApplication.submitRMSDKOperation(createRenderer);
		try { 
			retVal = createRendererFuture.get();
		} catch (Exception e) { e.printStackTrace(); }
		return retVal;
	}
	
	/**
	 * Margins arrive as top, right, bottom, left, clockwise from the top, and are handed to
	 * setMargins in that order.
	 */
	public void setMargins(final double top, final double right, final double bottom, final double left) {
		Runnable setMargins = new Runnable() { public void run() { mBook.setMargins(top, right, bottom, left); }};
		Future<?> setMarginsFuture = MondoApplication.submitRMSDKOperation(setMargins);
		try { setMarginsFuture.get(); 
		} catch (Exception e) { e.printStackTrace(); }	
	}
	
	public RMTocItem getRootOfToc() {
		// Stays null when the call fails.
		RMTocItem retVal = null;
		Callable<RMTocItem> getRootOfToc = new Callable<RMTocItem>() {
		    public RMTocItem call() {
		    	return mBook.getRootOfToc();
		    }
		};
		Future<RMTocItem> getRootOfTocFuture = MondoApplication.submitRMSDKOperation(getRootOfToc);
		try { 
			retVal = getRootOfTocFuture.get();
		} catch (Exception e) { e.printStackTrace(); }
		return retVal;
	}	
}
