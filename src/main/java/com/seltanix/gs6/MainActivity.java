/*
 * Starts the game framework with LoadingScreen as its first screen.
 */
package com.seltanix.gs6;

import com.seltanix.androidgames.framework.Screen;
import com.seltanix.androidgames.framework.impl.MainGameIm;

public class MainActivity extends MainGameIm {

	@Override
	public Screen getFirstScreen() {
		return new LoadingScreen(this);
	}
}
