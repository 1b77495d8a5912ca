/*
 * Immutable result of parsing a playback position: an offset in milliseconds and a flag for
 * whether parsing succeeded. The flag-only constructor fixes the offset at zero, so a zero offset
 * alone doesn't show whether parsing worked.
 */
package com.jalnolix.mondo.model;

public class AudioPosition {
	private final int positionInMillis;
	private final boolean successfullyParsed;

	public AudioPosition(boolean successfullyParsed) {
		this.successfullyParsed = successfullyParsed;
		this.positionInMillis = 0;
	}

	public AudioPosition(int positionInMillis, boolean successfullyParsed) {
		this.positionInMillis = positionInMillis;
		this.successfullyParsed = successfullyParsed;
	}

	public int getPositionInMillis() {
		return positionInMillis;
	}

	public boolean isSuccessfullyParsed() {
		return successfullyParsed;
	}
}
