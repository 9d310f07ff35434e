/*
 * Stand-in for AdMob's old SDK (com.google.ads): an ad request that asks for nothing.
 */
package com.google.ads;

public class AdRequest {
}
