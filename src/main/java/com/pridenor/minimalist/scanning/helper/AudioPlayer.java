/*
 * Plays one audio file at a time through a single shared MediaPlayer held by a lazily created
 * singleton. play resets and reuses that player, prepares it asynchronously and starts it once
 * prepared. pause, stop and isPlaying act on the same player, and release drops it so the next
 * play builds a fresh one.
 */
package com.pridenor.minimalist.scanning.helper;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.widget.Toast;

import com.pridenor.minimalist.scanning.App;

/**
 * 立即播放语音
 */
public class AudioPlayer {

    private MediaPlayer player;
    /**
     * Volatile so that the double-checked locking in getInstance hands other threads a fully
     * constructed instance.
     */
    private static volatile AudioPlayer instance;

    private AudioPlayer() {
    }

    public static AudioPlayer getInstance() {
        if (instance == null) {
            synchronized (AudioPlayer.class) {
                if (instance == null) {
                    instance = new AudioPlayer();
                }
            }
        }
        return instance;
    }

    /**
     * 是否正在播放
     */
    public boolean isPlaying() {
        if (player != null) {
            return player.isPlaying();
        }
        return false;
    }

    /**
     * 播放
     */
    public void play(String path, MediaPlayer.OnCompletionListener completionListener) {
        try {
            // The player is created here on first use, and again after release has set the field
            // to null.
            if (player == null) {
                player = new MediaPlayer();
            }
            if (isPlaying()) {
                stop();
            }

            player.reset();
            player.setDataSource(path);
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            player.prepareAsync();

            // A null listener leaves any listener set by an earlier call in place.
            if (completionListener != null) {
                player.setOnCompletionListener(completionListener);
            }
            // Playback starts only after asynchronous preparation finishes, not right after
            // prepareAsync returns.
            player.setOnPreparedListener(MediaPlayer::start);
        } catch (Exception e) {
            // Only exceptions thrown synchronously by the calls above reach this toast, such as a
            // bad path given to setDataSource.
            Toast.makeText(App.getContext(), "文件不存在或者已损坏,无法播放", Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * 暂停播放
     */
    public void pause() {
        if (isPlaying()) {
            player.pause();
        }
    }

    /**
     * 释放资源
     */
    public void release() {
        if (player != null) {
            player.release();
        }
        player = null;
    }

    /**
     * 停止播放
     */
    public void stop() {
        if (player != null) {
            player.stop();
        }
    }
}
