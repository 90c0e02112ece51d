/*
 * Plain holder for a splash image URL and its display timings.
 */
package com.be.commotion.util;

public class SplashScreen
{
	public String url;
	public int secondsBetweenDisplays;
	public int displaySeconds;
}
