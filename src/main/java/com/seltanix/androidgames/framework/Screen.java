/*
 * A game state that the loop drives: update then present each frame, pause and resume with the
 * app, and dispose when it is replaced or the app finishes.
 */
package com.seltanix.androidgames.framework;

public abstract class Screen {
	/**
	 * The game this screen draws through and reads input from.
	 */
	protected final Game game;

	public Screen(Game game) {
		this.game = game;
	}

	// Returns true when the frame took long, so that its time is not counted into the next deltaTime.
	public abstract boolean update(float deltaTime);

	public abstract void present(float deltaTime);

	public abstract void pause();

	public abstract void resume();

	public abstract void dispose();

	// Called by the loop when update or present throws.
	public void univException() {
	}
}
