/*
 * Looks a sound name up among the app's raw resources and plays it with a new MediaPlayer. A null
 * or empty name, or one with no matching resource, plays nothing.
 */
package com.dorbefen.locationmanager.logger;

import android.content.Context;
import android.media.MediaPlayer;

/** Plays the library's debug sounds. */
public class TSMediaPlayer {
    private static final TSMediaPlayer instance = new TSMediaPlayer();

    public static TSMediaPlayer getInstance() {
        return instance;
    }

    /** Plays the raw resource of that name where one exists. */
    public void debug(Context context, String sound) {
        if (sound == null || sound.isEmpty()) {
            return;
        }
        int id = context.getResources().getIdentifier(sound, "raw", context.getPackageName());
        if (id == 0) {
            return;
        }
        MediaPlayer player = MediaPlayer.create(context, id);
        if (player != null) {
            // No reference to the player outlives this method, so it releases itself when playback
            // ends.
            player.setOnCompletionListener(MediaPlayer::release);
            player.start();
        }
    }
}
