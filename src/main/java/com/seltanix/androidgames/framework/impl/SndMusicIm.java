/*
 * Plays a track from an asset or file descriptor through one MediaPlayer, which is prepared
 * synchronously when the object is made. The prepared flag tracks whether stop has left the player
 * needing prepare before it can start again. After clear the player is null, and every method then
 * does nothing.
 */
package com.seltanix.androidgames.framework.impl;

import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;

import com.seltanix.androidgames.framework.SndMusic;

import java.io.FileDescriptor;
import java.io.IOException;

public class SndMusicIm implements SndMusic {
	MediaPlayer mediaPlayer = new MediaPlayer();
	boolean prepared;

	public SndMusicIm(AssetFileDescriptor assetDescriptor) throws IOException {
		mediaPlayer.setDataSource(assetDescriptor.getFileDescriptor(), assetDescriptor.getStartOffset(),
				assetDescriptor.getLength());
		// Prepare failures propagate out of the constructor, so an instance exists only once its
		// player is ready.
		prepare();
	}

	public SndMusicIm(FileDescriptor fileDescriptor) throws IOException {
		mediaPlayer.setDataSource(fileDescriptor);
		prepare();
	}

	void prepare() throws IOException {
		mediaPlayer.prepare();
		prepared = true;
	}

	@Override
	public void play() {
		if (mediaPlayer == null || mediaPlayer.isPlaying())
			return;
		try {
			// After stop, the player must be prepared again before start. If that prepare fails,
			// play silently does nothing.
			if (!prepared)
				prepare();
			mediaPlayer.start();
		} catch (IOException e) {
		}
	}

	@Override
	public void pause() {
		if (mediaPlayer != null && mediaPlayer.isPlaying())
			mediaPlayer.pause();
	}

	@Override
	public void stop() {
		if (mediaPlayer == null)
			return;
		mediaPlayer.stop();
		// Marks that the next play must prepare first.
		prepared = false;
	}

	@Override
	public boolean playing() {
		return mediaPlayer != null && mediaPlayer.isPlaying();
	}

	@Override
	public void setVolume(float volume) {
		if (mediaPlayer != null)
			mediaPlayer.setVolume(volume, volume);
	}

	@Override
	public void setLoop(boolean looping) {
		if (mediaPlayer != null)
			mediaPlayer.setLooping(looping);
	}

	@Override
	public void clear() {
		if (mediaPlayer == null)
			return;
		stop();
		mediaPlayer.release();
		// Null marks the player as released; every other method checks for it and does nothing.
		mediaPlayer = null;
	}
}
