/*
 * Holds the screen density that every overlay uses to scale its coordinates.
 */
package com.fenrovia.engine.overlay;

public class ScreenDensity {
	// 当前的屏幕密度
	public static float density = 1.0f;
}
