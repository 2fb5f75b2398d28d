/*
 * Touch and key input that a screen polls each frame: the current state of each pointer, and the
 * events queued since the last poll.
 */
package com.seltanix.androidgames.framework;

import java.util.List;

public interface Input {
	public static class TouchEvent {
		// 0 down, 1 up, 2 dragged
		public int type;
		public int x, y;
		public int pointer;
	}

	public static class KeyEvent {
		// 0 down, 1 up
		public int type;
		public int keyCode;
	}

	/**
	 * Whether the pointer with this id is down right now.
	 */
	public boolean touchDown(int pointer);

	public int getTouchX(int pointer);

	public int getTouchY(int pointer);

	// Each returns what came since the last call.
	public List<TouchEvent> getTouchEvents();

	public List<KeyEvent> getKeyEvents();
}
