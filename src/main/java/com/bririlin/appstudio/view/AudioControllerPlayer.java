package com.bririlin.appstudio.view;

import android.media.MediaPlayer;
import android.os.Bundle;

import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.db.Issue;
import com.bririlin.appstudio.util.LazyMediaPlayer;
import com.bririlin.appstudio.util.Log;

import java.io.File;
import java.lang.ref.WeakReference;

/**
 * The app-wide player of page sounds (audio:// and inlineAudio:// links). One sound is loaded at a
 * time; the configured AudioControllerBar shows it. The MediaPlayer is released when the reader
 * stops and prepared again (at the saved position) on the next play.
 */
public class AudioControllerPlayer {

    private static final String TAG = "AudioControllerPlayer";
    private static final String KEY_PATH = "AudioControllerPlayer.path";
    private static final String KEY_LOOP = "AudioControllerPlayer.loop";
    private static final String KEY_POSITION = "AudioControllerPlayer.position";
    private static final String KEY_PLAYING = "AudioControllerPlayer.playing";

    private static LazyMediaPlayer sLazyPlayer;
    private static WeakReference<AudioControllerBar> sBar;
    /** Source of the loaded sound, null when none. */
    private static String sPath;
    private static boolean sLoop;
    /** The MediaPlayer holds sPath and is prepared. */
    private static boolean sPrepared;
    /** Position to start from when the sound is prepared again. */
    private static int sPosition;
    /** The sound was playing when the reader paused; kept in the saved state. */
    private static boolean sPlayingBeforePause;

    private AudioControllerPlayer() {
    }

    public static void configureAudioControllerBar(AudioControllerBar bar) {
        sBar = new WeakReference<AudioControllerBar>(bar);
        updateBar();
    }

    /** Plays the sound from its start (audio:// link), replacing any other sound. */
    public static void playAudio(String absolutePath, Issue issue, int pageIndex) {
        Log.v(TAG, "Play " + absolutePath + " from page " + pageIndex);
        load(absolutePath, false);
        play();
    }

    /**
     * Plays the sound unless it is already playing; a paused sound resumes where it stopped. A null
     * path resumes the loaded sound.
     */
    public static void playAudioIfNotAlreadyPlaying(String path, boolean loop, Issue issue, int pageIndex) {
        if (path != null && path.length() > 0 && !path.equals(sPath)) {
            load(path, loop);
        } else if (isPlaying()) {
            return;
        } else {
            sLoop = loop;
        }
        play();
    }

    public static boolean isPlaying() {
        return sPrepared && sLazyPlayer != null && sLazyPlayer.getMediaPlayer().isPlaying();
    }

    public static void pauseMediaPlayer() {
        if (isPlaying()) {
            MediaPlayer player = sLazyPlayer.getMediaPlayer();
            player.pause();
            sPosition = player.getCurrentPosition();
        }
        updateBar();
    }

    /** Pauses only when that source is the one playing. */
    public static void pauseMediaPlayer(String path) {
        if (path != null && path.equals(sPath)) {
            pauseMediaPlayer();
        }
    }

    static void togglePlayPause() {
        if (isPlaying()) {
            pauseMediaPlayer();
        } else {
            play();
        }
    }

    public static void onPause() {
        sPlayingBeforePause = isPlaying();
        pauseMediaPlayer();
    }

    /** The reader is no longer visible: the player is released, the sound stays loaded. */
    public static void onStop() {
        if (sPrepared) {
            sPosition = sLazyPlayer.getMediaPlayer().getCurrentPosition();
        }
        releasePlayer();
        updateBar();
    }

    public static void onSaveAudioState(Bundle bundle) {
        if (sPath != null) {
            bundle.putString(KEY_PATH, sPath);
            bundle.putBoolean(KEY_LOOP, sLoop);
            bundle.putInt(KEY_POSITION, sPrepared ? sLazyPlayer.getMediaPlayer().getCurrentPosition() : sPosition);
            bundle.putBoolean(KEY_PLAYING, sPlayingBeforePause || isPlaying());
        }
    }

    /** Loads the saved sound again and resumes it if it was playing. */
    public static void onRestoreAudioState(Bundle bundle) {
        String path = bundle != null ? bundle.getString(KEY_PATH) : null;
        if (path == null) {
            return;
        }
        if (!path.equals(sPath)) {
            load(path, bundle.getBoolean(KEY_LOOP));
            sPosition = bundle.getInt(KEY_POSITION);
        }
        if (bundle.getBoolean(KEY_PLAYING)) {
            play();
        }
        updateBar();
    }

    /** Stops and forgets the loaded sound (a new issue or page set is opened). */
    public static void clearAudioHistory() {
        releasePlayer();
        sPath = null;
        sPosition = 0;
        sPlayingBeforePause = false;
        updateBar();
    }

    private static void load(String path, boolean loop) {
        releasePlayer();
        sPath = path;
        sLoop = loop;
        sPosition = 0;
    }

    /** Starts (or resumes) the loaded sound, preparing the player when needed. */
    private static void play() {
        if (sPath == null) {
            return;
        }
        try {
            if (sLazyPlayer == null) {
                sLazyPlayer = AppStudioCore.getInstance().getMediaPlayer();
            }
            MediaPlayer player = sLazyPlayer.getMediaPlayer();
            if (!sPrepared) {
                player.reset();
                player.setDataSource(sPath);
                player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        if (!sLoop) {
                            clearAudioHistory();
                        }
                    }
                });
                player.prepare();
                sPrepared = true;
                player.seekTo(sPosition);
            }
            player.setLooping(sLoop);
            player.start();
        } catch (Exception e) {
            Log.w(TAG, "Could not play " + sPath, e);
            clearAudioHistory();
        }
        updateBar();
    }

    private static void releasePlayer() {
        if (sLazyPlayer != null) {
            sLazyPlayer.release();
            sLazyPlayer = null;
        }
        sPrepared = false;
    }

    private static void updateBar() {
        AudioControllerBar bar = sBar != null ? sBar.get() : null;
        if (bar != null) {
            bar.update(sPath != null, isPlaying(), sPath != null ? new File(sPath).getName() : null);
        }
    }
}
