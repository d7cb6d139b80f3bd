/*
 * Sets up the application before any activity runs by copying this app's drawable and string
 * resource ids into GameActivity's static fields, where the shared activity code reads them. It
 * also supplies the licensing public key, built by joining six string pieces in a fixed order.
 * Android creates the Application and calls its onCreate before any activity, so these fields are
 * set before GameActivity code needs them.
 */
package com.selnedor.bubbles;

import com.selnedor.game.GameActivity;
import com.selnedor.game.GameApp;

///////////////////////////////////////////////////////////////////////////////////////////////////
public class Application extends GameApp {
///////////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public void onCreate() {
        // The base class runs first, then the static resource ids are filled in.
        super.onCreate();

        // These are static fields, so every GameActivity instance in the process sees the values
        // set here.
        GameActivity.R_DEFAULT_2X = R.drawable.default_2x;

        GameActivity.R_ICON = R.mipmap.ic_launcher;

        GameActivity.R_APP_BILLING_NOT_SUPPORTED_MESSAGE = R.string.app_billing_not_supported_message;
        GameActivity.R_APP_BILLING_NOT_SUPPORTED_TITLE = R.string.app_billing_not_supported_title;
        GameActivity.R_APP_DATA_PATH = R.string.app_data_path;

        GameActivity.R_APP_GOOGLE_ADS_ID = R.string.app_google_ads_id;
        GameActivity.R_APP_POCKET_CHANGE_ID = R.string.app_pocket_change_id;
        GameActivity.R_APP_FLURRY_ID = R.string.app_flurry_id;
        GameActivity.R_APP_FACEBOOK_ID = R.string.app_facebook_id;
        GameActivity.R_APP_CHARTBOOST_ID = R.string.app_chartboost_id;
        GameActivity.R_APP_CHARTBOOST_SIGNATURE = R.string.app_chartboost_signature;

        GameActivity.R_APP_NAME = R.string.app_name;
        GameActivity.R_APP_RESTORING_TRANSACTIONS = R.string.app_restoring_transactions;
        GameActivity.R_APP_SOUNDS_PATH = R.string.app_sounds_path;
        GameActivity.R_APP_CANNOT_CONNECT_TITLE = R.string.app_cannot_connect_title;
        GameActivity.R_APP_CANNOT_CONNECT_MESSAGE = R.string.app_cannot_connect_message;
        GameActivity.R_APP_LEARN_MORE = R.string.app_learn_more;
        GameActivity.R_APP_HELP_URL = R.string.app_help_url;
    }
///////////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public void onTerminate() {
        // Only delegates to the base class.
        super.onTerminate();
    }
///////////////////////////////////////////////////////////////////////////////////////////////////
    // The key is broken out into 6 pieces so it takes more work to strip out.
    @Override
    protected String publicKey() {
        // The pieces are declared out of order on purpose. Only the join order in the return, pk_0
        // through pk_5, decides the key, so changing that order breaks the key.
        String pk_0 = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAuI3NDMIYM6SeiU0mWfZYXjqfVDjkVzx5sNCBGy1rn7";
        String pk_5 = "+xf3jJWXKskwCa02dUpU7U9bnkuNkvwN8VQ4gyi1UHWg5taiCUDN5wIDAQAB";
        String pk_1 = "+ByInCB0TStcn18F4PouR1StUwW9veUTfI0fXAM+qj7JxI7/";
        String pk_3 = "I8jve7KdTfHLlI93XKEoJS3twu99ZOvChaQVz7Ld0+smx49J8Yaoj5n2H8EhdEbvaLDzjsC+S+/";
        String pk_4 = "xO8jii4Eq5qgIlfJj/Q4uAkGy26oQUOQzSOUKjXWzmUEpjiM";
        String pk_2 = "+mB3XGNOsnY2FzkZAXokYkxyde9KiVoR9CKlBv0pol2iyc1V+f6W24xpB4t9B+s2FQY07klAS+/";
        return pk_0+pk_1+pk_2+pk_3+pk_4+pk_5;
    }
///////////////////////////////////////////////////////////////////////////////////////////////////
}
