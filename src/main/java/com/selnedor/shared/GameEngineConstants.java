/*
 * Shared-preference key names for boolean flags on whether the app is in front or running.
 */
package com.selnedor.shared;

public final class GameEngineConstants {

    // sharedpreferences keys (booleans)
    public static final String GEC_APP_IN_FRONT = "gec_app_in_front";
    public static final String GEC_APP_IS_RUNNING = "gec_app_is_running";
}
