package com.google.android.exoplayer2;

/*
 * Stand-in for ExoPlayer 2's Timeline, not the real library: only a parameter type of
 * Player.EventListener.
 */
public abstract class Timeline {
}
