package com.jalnolix.mondo.audio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

/**
 * Receives the media buttons (headset, lock screen) and sends the matching key action of
 * AudioPlayerService: play/pause toggles, play only starts and pause only pauses, next and fast
 * forward skip forward, previous and rewind skip back.
 */
public class MediaControlEventReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
        if (!Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction()) || event == null
                || event.getAction() != KeyEvent.ACTION_DOWN) {
            return;
        }
        String action;
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_MEDIA_PLAY:
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                // the toggle below, for a player that is not already as the key asks
                boolean playing = AudioPlayer.hasInstance() && AudioPlayer.getInstance(null, null).isPlaying();
                if (playing == (event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_PLAY)) {
                    return;
                }
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
            case KeyEvent.KEYCODE_HEADSETHOOK:
                action = AudioPlayerService.KEY_PAUSE;
                break;
            case KeyEvent.KEYCODE_MEDIA_NEXT:
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                action = AudioPlayerService.KEY_SHORT_FORWARD;
                break;
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
            case KeyEvent.KEYCODE_MEDIA_REWIND:
                action = AudioPlayerService.KEY_SHORT_REWIND;
                break;
            default:
                return;
        }
        context.sendBroadcast(new Intent(action));
    }
}
