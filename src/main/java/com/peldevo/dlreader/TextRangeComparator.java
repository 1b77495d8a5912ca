package com.peldevo.dlreader;

import java.util.Comparator;

/**
 * Orders {@link TextRange}s by their start locations in the book, then by their end locations.
 */
public class TextRangeComparator<T extends TextRange> implements Comparator<T> {

	private RMBookAdapter bookAdapter;

	public TextRangeComparator(RMBookAdapter bookAdapter) {
		this.bookAdapter = bookAdapter;
	}

	@Override
	public int compare(T range1, T range2) {
		int result = bookAdapter.compareLocations(range1.getStartLocation(), range2.getStartLocation());
		if (result == 0) {
			result = bookAdapter.compareLocations(range1.getEndLocation(), range2.getEndLocation());
		}
		return result;
	}
}
