/*
 * Base application class that switches off two native runtime flags in RuntimeConfiguration before
 * the platform's own startup runs, and makes subclasses supply a public key.
 */
package com.selnedor.game.shared;

import android.app.Application;

public abstract class GameAppBase extends Application {

	protected static final String APP_SECRET = "APP_SECRET_PLACEHOLDER";
	
	protected abstract String publicKey();
	
	@Override
	public void onCreate() {
		RuntimeConfiguration.USE_CRYSTAX = false;
		RuntimeConfiguration.USE_GNUSTL_SHARED = false;
		super.onCreate();
	}
}
