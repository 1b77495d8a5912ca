package com.peldevo.dlreader;

import android.graphics.Color;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.Log;

import com.peldevo.dlreader.jni.RMBook;
import com.peldevo.dlreader.jni.RMLocation;
import com.peldevo.dlreader.jni.RMLog;
import com.peldevo.dlreader.jni.RMRangeInfo;

import java.util.ArrayList;

/**
 * A container class for text range information.
 * <p>
 * All approximation information must be included in the <code>startLocation</code> and <code>endLocation</code>.
 */
public class TextRange {
	private static final String TAG = "DLReader [TextRange] ";
	/**
	 * With a margin of 0, two boxes are merged only when they touch or overlap; any gap at all
	 * keeps them separate.
	 */
	private static final int TEXT_BOX_CLUMPING_MARGIN = 0;
		
	private String startLocation;
	private String endLocation;
	private Color color;
	
	/**
	 * Construct a new <code>TextRange</code> with the given start location, end location, and
	 * {@link Color}.
	 * 
	 * @param color Color used to display this range. May be null.
	 * @throws IllegalArgumentException thrown if <code>startLocation</code> or <code>endLocation</code> are
	 * null or empty. 
	 */
	public TextRange(String startLocation, String endLocation, Color color) throws IllegalArgumentException {
		// Start is validated first, so when both locations are bad the exception names
		// startLocation.
		setStartLocation(startLocation);
		setEndLocation(endLocation);
		setColor(color);
	}
	
	/**
	 * Call {@link #TextRange(String, String, Color)} with <code>null</code> color. 
	 */
	public TextRange(String startLocation, String endLocation) throws IllegalArgumentException {
		//no color specified
		this (startLocation, endLocation, null);
	}	
	
	/**
	 * Check whether two <code>TextRange</code>s are the same.
	 * <p>
	 * Start locations are compared with start locations and end locations with end locations.
	 * Colors are ignored.
	 * 
	 * @param input The <code>TextRange</code> to compare to.
	 * @return True if <code>input</code> and <code>this TextRange</code> have the same start and end locations.
	 */
	@Override
	public boolean equals(Object input) {
		boolean result = true;
		boolean startEqual = false, endEqual = false;
		
		// Comparing getClass rather than using instanceof means a SearchResult never equals a
		// plain TextRange with the same locations.
		if(input == this) {
			//same object pointers, no need to compare
		} else if((input == null) || (input.getClass() != this.getClass())) {
			result = false;
		} else if((this.getStartLocation() == null) || (this.getEndLocation() == null)) {
			//these should never be null. That would make the equivalence class where they are all null
			//and this seems wrong.
			result = false;
		} else {
			//check to make sure locations are equal. If they are, dump debug message.
			TextRange inputLocation = (TextRange) input;
			   
			// Locations are compared as raw bookmark strings, not through RMBookAdapter. Two
			// strings for the same position therefore count as different.
			int startCompare = this.getStartLocation().compareTo(inputLocation.getStartLocation());
			int endCompare = this.getEndLocation().compareTo(inputLocation.getEndLocation());

			if(startCompare == 0) {
				startEqual = true;
			}

			if(endCompare == 0) {
				endEqual = true;
			}

			if(startEqual && endEqual) {
				RMLog.d(TAG, "text ranges equal");
			}
			else {
				RMLog.d(TAG, "text ranges not equal");
				result = false;
			}
		}
		return result;
	}
	
	@Override
	public int hashCode() {
		RMLog.d(TAG, "HashCode");
		
		// Color is left out, matching equals, so equal ranges always hash alike. The result is
		// 31*(31+startHash)+endHash.
		int start_hashcode = getStartLocation() == null ? 0 : getStartLocation().hashCode();
		int end_hashcode = getEndLocation() == null ? 0 : getEndLocation().hashCode();
		
		final int prime = 31;
				
		//colors are ignored for the purposes of this method
		int result = prime + start_hashcode;
		result = result * prime + end_hashcode;
		
		return result;		
	}
	
	/**
	 * @return The page location in a bookmark-like format. May return <code>null</code>, though this should never occur.
	 */
	public String getStartLocation() {
		return startLocation;
	}
	
	private void setStartLocation(String startLocation) {
		if(TextUtils.isEmpty(startLocation)) {
			throw new IllegalArgumentException("startLocation was null or empty");
		}
		this.startLocation = startLocation;
	}
	
	/**
	 * @return The end of the range in a bookmark-like format. May return <code>null</code>, though this should never occur.
	 */
	public String getEndLocation() {
		return endLocation;
	}
	
	private void setEndLocation(String endLocation) {
		if(TextUtils.isEmpty(endLocation)) {
			throw new IllegalArgumentException("endLocation was null or empty");
		}
		this.endLocation = endLocation;
	}	
	
	/**
	 * @return The color used to display this TextRange. If
	 * <code>null</code>, a reader implementation will have to decide on a default color.
	 */
	public Color getColor() {
		return color;
	}
	
	/**
	 * @param color Set the color used to display this TextRange. If
	 * <code>null</code>, a reader implementation will have to decide on a default color.
	 */
	public void setColor(Color color) {
		this.color = color;
	}	

	/**
	 * @param book The {@link RMBook} from which to extract a list of display rectangles,
	 * called text boxes.
	 * @param withTransform Passed on to {@link RMRangeInfo#getBox(int, boolean)} for each box.
	 * 
	 * @return A list of rectangles representing the position and size of this <code>TextRange</code>
	 *         in the given RMBook.
	 *         
	 * @throws IllegalArgumentException thrown if text boxes cannot be extracted from the given RMBook.
	 */
	public ArrayList<RectF> getTextBoxes(RMBook book, boolean withTransform) throws IllegalArgumentException {
		ArrayList<RectF> textBoxes = new ArrayList<RectF>();
		RMLocation start = null, end = null;
		RMRangeInfo rangeInfo = null;
		try {
			// If any step throws, the finally block releases whichever native objects were already
			// obtained.
			start = book.getLocationFromBookmark(getStartLocation());
			end = book.getLocationFromBookmark(getEndLocation());
			rangeInfo = book.getRangeInfo(start, end);

			for(int i = 0; i < rangeInfo.getBoxCount(); ++i) {
			    RectF newBox = rangeInfo.getBox(i, withTransform);
			    boolean combinedBoxes = false;

			    // Only the last added box is a merge candidate, so boxes merge only when they come
			    // one after another in SDK order.
			    if(!textBoxes.isEmpty()) {
			        //there is a previous text box, see if we can combine them

			        // get the last text box added
			        RectF lastBox = textBoxes.get(textBoxes.size()-1);

			        // find out how big the rect would be if the two boxes were unioned
			        RectF newLastBox = new RectF(newBox);
			        // The union is built on a copy so that neither newBox nor lastBox changes
			        // unless the merge is accepted.
			        newLastBox.union(lastBox);

			        // For example, last (0,0,100,10) and new (0,10,100,20) unite to (0,0,100,20).
			        // The width stays 100 and the gap is 10-10=0, so they merge.
			        boolean boxesMergable = false;

			        // if the merged rect is the same width as the current box...
			        if(newLastBox.width() == newBox.width()) {

			            // check which box lies above the other
		                if(lastBox.top < newBox.top) {

		                    // merge if new box top is within clumping margin
		                    if((newBox.top - lastBox.bottom) <= TEXT_BOX_CLUMPING_MARGIN) {
		                        boxesMergable = true;
		                    }
		                }
		                else if(newBox.top < lastBox.top) {

		                    // merge if old box top is within clumping margin
		                    if((lastBox.top - newBox.bottom) <= TEXT_BOX_CLUMPING_MARGIN) {
		                        boxesMergable = true;
		                    }
		                }
		                else {
		                    // the two boxes are exactly on top of each other, merge them
		                    boxesMergable = true;
		                }
			        }

			        // else if the merged rect is the same height as the new box...
			        else if(newLastBox.height() == newBox.height()) {
		                // This is the horizontal case, where both boxes share one line height. The
		                // gap is measured between the right edge of one box and the left edge of
		                // the other.
		                if(lastBox.left < newBox.left) {
		                    // merge if new box left is within clumping margin
		                    if((newBox.left - lastBox.right) <= TEXT_BOX_CLUMPING_MARGIN) {
		                        boxesMergable = true;
		                    }
		                }
		                else if(newBox.left < lastBox.left) {
		                    // merge if old box left is within clumping margin
		                    if((lastBox.left - newBox.right) <= TEXT_BOX_CLUMPING_MARGIN) {
		                        boxesMergable = true;
		                    }
		                }
		                else {
		                    // the two boxes are exactly on top of each other, merge them
		                    boxesMergable = true;
		                }
			        }

			        // lastBox is the object held in the list, so set() updates the list entry in
			        // place.
			        if(boxesMergable) {
			            // set the last text box to the union of the last text box and current text box
			            lastBox.set(newLastBox);
			            combinedBoxes = true;
			        }
			    }

			    if(!combinedBoxes) {
			        // did not extend previous text box, add a new one instead
			        textBoxes.add(newBox);
			    }
			    
	        }
			
		} catch (Exception e) {
			// Every failure, including a bad bookmark string, is rethrown as
			// IllegalArgumentException, and the original cause is only logged.
			Log.e(TAG, "Exception thrown constructing RMLocation!", e);
			throw new IllegalArgumentException("Error getting text boxes for specified RMBook");
		} finally {
			// Native handles are released in reverse order of acquisition, and each is guarded
			// because an earlier step may have thrown.
			if(end != null) {
				end.release();
			}
			if(start != null) {
				start.release();
			}
			if(rangeInfo != null) {
				rangeInfo.release();
			}
		}
		
		return textBoxes;
	}
	
	/**
	 * Constants representing the different relationships between two sets.
	 */
	public enum SetComparison {
		Disjoint, //A is before and exclusive of B, or vice versa
		Equivalent, //they cover exactly the same area
		Superset, //A covers all of B, or vice versa
		Subset, //like Superset, but inverted
		Intersection, //A partially overlaps, but is different from B,
					  //and somewhere after or before B is disjoint
		Adjoined; //A ends exactly where B starts, or vice versa
	}
	
	/**
	 * Compare two <code>TextRanges</code> by their start and end points. If two <code>TextRange</code>s
	 * have the same start and end point, but differing colors, the method considers them
	 * to be equal.
	 * <p>
	 * Colors are not used in this test.
	 * <p>
	 * This static method will work with objects of type <code>TextRange</code> and <code>SpannedTextRange</code>.
	 * 
	 * @param bookAdapter An <code>RMBookAdapter</code>, used to compare the <code>TextRange</code>s stored in terms of 
	 * RMBook bookmarks.
	 * 
	 * @param a The first <code>TextRange</code> to compare to <code>b</code>.
	 * @param b The second <code>TextRange</code> to compare to <code>a</code>.
	 * 
	 * @return A {@link SetComparison} value that indicates how the sets represented by <code>a</code>
	 * and <code>b</code> are related to each other.
	 */
	public static SetComparison compareSets(RMBookAdapter bookAdapter, TextRange a, TextRange b) {
		// Subset and Superset describe A relative to B, so swapping the arguments swaps those two
		// results.
		SetComparison result = SetComparison.Disjoint;
		
		String aStart = a.getStartLocation();
		String bStart = b.getStartLocation();
		String aEnd = a.getEndLocation();
		String bEnd = b.getEndLocation();
		
		int startComp = bookAdapter.compareLocations(aStart, bStart);
		int endComp = bookAdapter.compareLocations(aEnd, bEnd);
		
		if(startComp == 0) {
			if(endComp == 0) {
				result = SetComparison.Equivalent;
			} else if(endComp < 0) {
				//A ends earlier than B but starts at the same location,
				//A must be a Subset of B
				result = SetComparison.Subset;
			} else if(endComp > 0) {
				result = SetComparison.Superset;
			}
		} else if(startComp < 0) {
			//A begins before B
			if(endComp >= 0) {
				//A ends later than B, or in the same location,
				//thus A is a Superset of B
				result = SetComparison.Superset;
			} else if(endComp < 0) {
				//what if parts of A and B are still related to each other?
				//compare the end of A with the start of B; if equal, the sets are adjoined
				//from comparison above, we already know that aEnd < bEnd, so...
				int a2b = bookAdapter.compareLocations(aEnd, bStart);
				// For example, A=[1,5] and B=[3,8] give Intersection, A=[1,3] and B=[3,8] give
				// Adjoined, and A=[1,2] and B=[3,8] give Disjoint.
				if(a2b > 0) {
					result = SetComparison.Intersection;
				} else if(a2b < 0) {
					result = SetComparison.Disjoint;
				} else if(a2b == 0) {
					result = SetComparison.Adjoined;
				}
			}
		} else if(startComp > 0) {
			if(endComp <= 0) {
				result = SetComparison.Subset;
			} else if(endComp > 0) {
				//again, check to see how they relate if aEnd > bEnd
				int b2a = bookAdapter.compareLocations(aStart, bEnd);
				// This mirrors the earlier branch: A starts after B, so what matters is whether A
				// starts before B ends.
				if(b2a < 0) {
					result = SetComparison.Intersection;
				} else if(b2a == 0) {
					result = SetComparison.Adjoined;
				} else if(b2a > 0) {
					result = SetComparison.Disjoint;
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Compare two <code>TextRanges</code> by their start and end points to determine if they
	 * overlap.
	 * <p>
	 * Colors are not used in this test.
	 * <p>
	 * This static method will work with objects of type <code>TextRange</code> and <code>SpannedTextRange</code>.
	 * 
	 * @param a The first <code>TextRange</code> to compare to <code>b</code>.
	 * @param b The second <code>TextRange</code> to compare to <code>a</code>.
	 * 
	 * @return A <code>boolean</code> indicating whether the <code>TextRange</code>s
	 * overlap at all.
	 */
	public static boolean intersects(RMBookAdapter bookAdapter, TextRange a, TextRange b) {
		boolean result = false;
		SetComparison sc = compareSets(bookAdapter, a, b);
		
		switch(sc) {
		case Equivalent:
		case Superset:
		case Subset:
		case Intersection:
			result = true;
			break;
		// Ranges that only share a boundary point count as not overlapping.
		case Disjoint:
		case Adjoined:
			result = false;
			break;
		default:
			//unexpected value for sc
			Log.w(TAG, "Unexpected value of TextRange.SetComparison: " + sc);
			assert(false);
			break;
		}			
		
		return result;
	}
	
	/**
	 * Create a new <code>TextRange</code> from two <code>TextRanges</code>, A and B. This method assumes
	 * that the union of A and B meets one of two conditions:
	 * <p> 
	 * 1) They are not related to each other at all (no intersection). The <code>TextRange</code>
	 * returned is simply the two ranges side by side (the union of A and B).
	 * <p>
	 * 2) One is a subset of the other (A is a subset of B
	 *  or B is a subset of A). The <code>TextRange</code> returned covers the same area as
	 *  whichever is larger.
	 * <p> 
	 * A couple things to note:<br>
	 * The color of the new <code>TextRange</code> is null. You must set it yourself.
	 * <p>
	 * This static method will work with objects of type <code>TextRange</code> and <code>SpannedTextRange</code>.
	 * 
	 * @param bookAdapter An <code>RMBookAdapter</code>, used to compare the <code>TextRange</code>s stored in terms of 
	 * RMBook bookmarks.
	 * @param a The first <code>TextRange</code> to union.
	 * @param b The second <code>TextRange</code> to union.
	 * @return A new <code>TextRange</code>, according to the special case described above.
	 */
	public static TextRange union(RMBookAdapter bookAdapter, TextRange a, TextRange b) {
		
		//find the earliest start location
		String aStart = a.getStartLocation();
		String bStart = b.getStartLocation();
		// On a tie, b's start string is used. The result runs from the earliest start to the
		// latest end, so it also covers any gap between two disjoint ranges.
		String startLoc = 0 > bookAdapter.compareLocations(aStart, bStart) ? aStart : bStart;
		
		//find the latest end location
		String aEnd = a.getEndLocation();
		String bEnd = b.getEndLocation();
		// On a tie, b's end string is used.
		String endLoc = 0 < bookAdapter.compareLocations(aEnd, bEnd) ? aEnd : bEnd;
		
		//now create a new TextRange, with a null color
		TextRange union = new TextRange(startLoc, endLoc);
		
		return union;
	}	

}
