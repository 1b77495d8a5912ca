package com.google.android.exoplayer2.extractor;

/*
 * Stand-in for ExoPlayer 2's DefaultExtractorsFactory, not the real library: see ExtractorsFactory.
 */
public final class DefaultExtractorsFactory implements ExtractorsFactory {
}
