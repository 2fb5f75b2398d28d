/*
 * A playable track with volume and looping that its owner plays, pauses, stops and finally frees.
 */
package com.seltanix.androidgames.framework;

public interface SndMusic {
	public void play();

	public void pause();

	public void stop();

	public boolean playing();

	public void setVolume(float volume);

	public void setLoop(boolean looping);

	// Stops and frees it before it is replaced.
	public void clear();
}
