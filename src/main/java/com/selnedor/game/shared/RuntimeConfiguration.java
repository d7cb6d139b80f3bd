/*
 * Mutable static switches for native libraries and the build flavour, shared across the whole
 * process; all start false.
 */
package com.selnedor.game.shared;

public final class RuntimeConfiguration {


	public static boolean USE_ODE = false;
	public static boolean USE_CRYSTAX = false;
	public static boolean USE_GNUSTL_SHARED = false;
	public static boolean USE_OPENAL = false;

	public static boolean BUILD_TYPE_AMAZON = false;
}
