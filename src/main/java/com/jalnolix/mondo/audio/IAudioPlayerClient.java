/*
 * Callbacks that a client of the audio player service implements, one method per AudioPlayerEvents
 * constant. Positions, durations and sleep-timer remainders are passed as longs, and failures
 * carry a PlayerError kind plus a cause string.
 */
package com.jalnolix.mondo.audio;

/**
 * Interface for AudioPlayer Service Client
 */
public interface IAudioPlayerClient {

    void audioPlayerWasStarted(long theDuration);
    void audioPlayerWasPaused();
    void audioPlayerFailed(PlayerError err, String cause);
    void audioPlayerSeekStarted();
    void audioPlayerWaiting(boolean waiting);
    void audioPlayerSeekEnded(long theSeekPoint);
    void updateSeekBar(long theCurrentPos, long theDuration);
    void serviceWasBound();
    void serviceWasUnBound();
    void notAuthorizedForUrl();
    void taskWasRemoved();
    void audioWasKilled();
    void audioPlayerNoConnection();
    void onSleepTimerTick(long millisTillFinished);
    void onSleepTimerFinish();
    void playbackSpeedNormal();
    void playbackSpeedFast();
    void audioPlayerBookNotFound();
}
