/*
 * An image loaded for drawing, which dispose frees once it is no longer drawn.
 */
package com.seltanix.androidgames.framework;

public interface Pixelmap {
	public void dispose();
}
