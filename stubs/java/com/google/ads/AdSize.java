/*
 * Stand-in for the AdMob SDK (com.google.ads), an ad service that is not part of this project:
 * the banner size in density-independent pixels.
 */
package com.google.ads;

public class AdSize {
	public static final AdSize BANNER = new AdSize(320, 50);

	final int width;
	final int height;

	private AdSize(int width, int height) {
		this.width = width;
		this.height = height;
	}
}
