package com.jalnolix.mondo.audio;

/**
 * Interface for AudioPlayer Service Listener
 */
interface IAudioServiceListener {
    /**
     * Package-private, so only classes in com.jalnolix.mondo.audio can use it. Each
     * AudioPlayerServiceEvents constant has a counterpart method here.
     */
    void mediaPlayerWasStarted(long theDuration, long thePos);
    void mediaPlayerWasCompleted(long theCompletePos);
    void mediaPlayerWaiting(boolean waitState);
    void mediaPlayerFailed(PlayerError err, String cause);
    void mediaPlayerWasPaused();
    void seekWasStarted(long theSeekPoint);
    void seekWasCompleted(long theSeekPoint);
    void audioHeartbeat(long thePos);
    void audioKilledFromNotification();
    void seekBarUpdate(long theCurrentTime, long theDuration);
    void checkPosinBackend();
    void taskWasRemoved();
    void onSleepTimerTick(long millisTillFinished);
    void onSleepTimerFinish();
    void playbackSpeedNormal();
    void playbackSpeedFast();
    void audioPlayerBookNotFound();

    void mediaPlayerNoConnection();
}
