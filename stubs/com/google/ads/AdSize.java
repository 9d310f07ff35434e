/*
 * Stand-in for AdMob's old SDK (com.google.ads): the banner size that the screens ask for.
 */
package com.google.ads;

public class AdSize {

	public static final AdSize BANNER = new AdSize();
}
