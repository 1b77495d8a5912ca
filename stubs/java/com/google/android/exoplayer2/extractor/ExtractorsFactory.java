package com.google.android.exoplayer2.extractor;

/*
 * Stand-in for ExoPlayer 2's ExtractorsFactory, not the real library: the stand-in's
 * ExtractorMediaSource reads MP3 itself, so this only names the type.
 */
public interface ExtractorsFactory {
}
