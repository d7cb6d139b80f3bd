/*
 * Connects to Google Play Billing when created, records whether purchases are possible, and
 * restores owned purchases once the connection is ready. A purchase request first makes sure the
 * product's details are cached, querying them if needed, then opens the store's purchase screen;
 * results come back through onPurchasesUpdated and go through handlePurchase, which verifies the
 * signature and consumes or acknowledges before reporting to the game through
 * purchaseStateChanged. m_pendingProductId ties a request to its outcome when the store returns no
 * purchase. When the subclass allows it, the player is signed in to Play Games, and scores and
 * achievements are sent only while signed in.
 */
package com.selnedor.game;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.google.android.gms.games.AuthenticationResult;
import com.google.android.gms.games.PlayGames;
import com.google.android.gms.tasks.OnSuccessListener;
import com.selnedor.ads.AdMobSDKSupport;
import com.selnedor.game.shared.GameActivityBase;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The base of the games: in-app purchases through Google Play Billing, and the player's sign-in,
 * leaderboards and achievements through Play Games.
 */
public abstract class GameActivity extends GameActivityBase implements PurchasesUpdatedListener
{
    /**
     * Built in onCreate; the purchase methods assume onCreate has already run.
     */
    private BillingClient m_billingClient = null;

    /**
     * Last setup result; it starts as disconnected, so a request before setup finishes shows the
     * cannot-connect dialog.
     */
    private int m_billingResponseCode = BillingClient.BillingResponseCode.SERVICE_DISCONNECTED;

    /**
     * Store details by product id, filled by every details query and read from billing callbacks
     * and price lookups.
     */
    private final Map<String, SkuDetails> m_productDetails = new ConcurrentHashMap<String, SkuDetails>();

    /**
     * Result of the last details query; launchPurchase uses it to tell an unknown product from a
     * failed query.
     */
    private int m_detailsResponseCode = BillingClient.BillingResponseCode.OK;

    /**
     * Product of the purchase flow now open; set by requestPurchase and cleared once its outcome
     * is reported.
     */
    private String m_pendingProductId = null;

    /**
     * Set only by a sign-in result; leaderboards and achievements do nothing while it is false.
     */
    private boolean m_signedIn = false;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        initLeaderboards();
        initAchivements();

        m_billingClient = BillingClient.newBuilder(this).setListener(this).enablePendingPurchases().build();
        m_billingClient.startConnection(new BillingClientStateListener()
        {
            @Override
            public void onBillingSetupFinished(BillingResult result)
            {
                Log.i(TAG, "billing setup: " + result.getResponseCode() + " " + result.getDebugMessage());
                m_billingResponseCode = result.getResponseCode();
                // Any setup result other than OK turns purchases off, so requestPurchase answers
                // with a dialog and a failure.
                setInAppPurchasesSupported(m_billingResponseCode == BillingClient.BillingResponseCode.OK);
                if(isInAppPurchasesSupported())
                {
                    // Restoring waits for a ready connection, since queryPurchasesAsync needs one.
                    restorePurchases();
                }
            }

            @Override
            public void onBillingServiceDisconnected()
            {
                // Requests after a disconnect get the cannot-connect dialog, as this code is not
                // one of the two not-supported codes.
                m_billingResponseCode = BillingClient.BillingResponseCode.SERVICE_DISCONNECTED;
                setInAppPurchasesSupported(false);
            }
        });

        if(isGoogleSignInAllowed())
        {
            PlayGames.getGamesSignInClient(this).signIn().addOnSuccessListener(new OnSuccessListener<AuthenticationResult>()
            {
                @Override
                public void onSuccess(AuthenticationResult result)
                {
                    m_signedIn = result.isAuthenticated();
                }
            });
        }
    }

    @Override
    protected void onDestroy()
    {
        if(m_billingClient != null)
            m_billingClient.endConnection();

        super.onDestroy();
    }

    protected boolean isGoogleSignInAllowed()
    {
        // Subclasses override this to turn on Play Games sign-in; by default no sign-in is made
        // and m_signedIn stays false.
        return false;
    }

    //------------------------PURCHASES-----------------------------------

    @Override
    public void requestPurchase(final String itemId)
    {
        if(!isInAppPurchasesSupported())
        {
            // Only these two codes mean the device cannot bill at all; any other, such as a
            // disconnect, gets the cannot-connect dialog.
            final boolean not_supported = (m_billingResponseCode == BillingClient.BillingResponseCode.BILLING_UNAVAILABLE)
                                       || (m_billingResponseCode == BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED);
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    showDialog(not_supported ? DIALOG_BILLING_NOT_SUPPORTED_ID : DIALOG_CANNOT_CONNECT_ID);
                }
            });
            // The game hears the failure at once, while the dialog is shown on the UI thread.
            purchaseStateChanged(itemId, AdMobSDKSupport.IAP_FAILURE);
            return;
        }

        m_pendingProductId = itemId;
        // Cached details skip the query; otherwise one query for this id runs and launchPurchase
        // follows in its callback.
        if(m_productDetails.containsKey(itemId))
        {
            launchPurchase(itemId);
        }
        else
        {
            queryProductsDetails(Collections.singletonList(itemId), new Runnable()
            {
                @Override
                public void run()
                {
                    launchPurchase(itemId);
                }
            });
        }
    }

    private void launchPurchase(final String itemId)
    {
        final SkuDetails details = m_productDetails.get(itemId);
        if(details == null)
        {
            m_pendingProductId = null;
            // After an OK query with no details the store does not know the id, so it is an
            // invalid product; after a failed query it is a plain failure.
            purchaseStateChanged(itemId, (m_detailsResponseCode == BillingClient.BillingResponseCode.OK) ? AdMobSDKSupport.IAP_INVALID_PRODUCT
                                                                                                         : AdMobSDKSupport.IAP_FAILURE);
            return;
        }

        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // launchBillingFlow takes the activity that shows the store's screen and is called
                // here on the UI thread.
                m_billingClient.launchBillingFlow(GameActivity.this, BillingFlowParams.newBuilder().setSkuDetails(details).build());
            }
        });
    }

    @Override
    public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases)
    {
        int code = result.getResponseCode();
        // A failed or cancelled flow carries no purchases, so the outcome goes to the pending
        // product: USER_CANCELED is reported as cancelled, every other code as failure.
        if(code == BillingClient.BillingResponseCode.OK && purchases != null)
        {
            for(Purchase purchase : purchases)
                handlePurchase(purchase);
        }
        else if(m_pendingProductId != null)
        {
            purchaseStateChanged(m_pendingProductId, (code == BillingClient.BillingResponseCode.USER_CANCELED) ? AdMobSDKSupport.IAP_CANCELED
                                                                                                             : AdMobSDKSupport.IAP_FAILURE);
        }
        // Cleared in every case, so a later update that no request started reports nothing for
        // that product.
        m_pendingProductId = null;
    }

    /**
     * A bought product counts only once its signature verifies against the application's key;
     * consumables are then consumed and count once that succeeds, the others are acknowledged.
     */
    private void handlePurchase(final Purchase purchase)
    {
        // Pending or unspecified purchases report nothing and are neither consumed nor
        // acknowledged.
        if(purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED)
            return;

        boolean verified = verifyPurchase(purchase.getOriginalJson(), purchase.getSignature());
        boolean consumable = false;
        // One consumable product in the purchase makes the whole purchase consumable.
        for(String product_id : purchase.getSkus())
            consumable |= nativeIsInAppProductConsumable(product_id);
        // Failed checks are reported at once as failure, and verified non-consumables as success
        // before acknowledging; a verified consumable reports nothing here and waits for the
        // consume result.
        if(!verified || !consumable)
        {
            for(String product_id : purchase.getSkus())
                purchaseStateChanged(product_id, verified ? AdMobSDKSupport.IAP_SUCCESS : AdMobSDKSupport.IAP_FAILURE);
        }

        if(!verified)
        {
            Log.e(TAG, "purchase signature does not verify: " + purchase.getOrderId());
        }
        else if(consumable)
        {
            // Success is reported only once the store confirms consumption; a failed consume
            // reports nothing to the game.
            m_billingClient.consumeAsync(ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build(),
                    new ConsumeResponseListener()
                    {
                        @Override
                        public void onConsumeResponse(BillingResult result, String token)
                        {
                            Log.i(TAG, "consumed: " + result.getResponseCode());
                            if(result.getResponseCode() == BillingClient.BillingResponseCode.OK)
                            {
                                for(String product_id : purchase.getSkus())
                                    purchaseStateChanged(product_id, AdMobSDKSupport.IAP_SUCCESS);
                            }
                        }
                    });
        }
        else if(!purchase.isAcknowledged())
        {
            // Only unacknowledged purchases are acknowledged, so restored ones are not sent again;
            // the result is only logged.
            m_billingClient.acknowledgePurchase(AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build(),
                    new AcknowledgePurchaseResponseListener()
                    {
                        @Override
                        public void onAcknowledgePurchaseResponse(BillingResult result)
                        {
                            Log.i(TAG, "acknowledged: " + result.getResponseCode());
                        }
                    });
        }
    }

    private boolean verifyPurchase(String signed_data, String signature)
    {
        try
        {
            // The key comes from GameApp.publicKey as Base64 X.509 data; any decode, key or
            // signature error is caught below and counts as unverified.
            byte[] key = Base64.decode(((GameApp)getApplication()).publicKey(), Base64.DEFAULT);
            PublicKey public_key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(key));
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(public_key);
            // The signed data must be the JSON exactly as the store sent it; any change to it
            // fails verification.
            verifier.update(signed_data.getBytes("UTF-8"));
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        }
        catch(Exception e)
        {
            Log.e(TAG, "signature check failed: " + e);
            return false;
        }
    }

    private void restorePurchases()
    {
        // Owned purchases go through handlePurchase again, so non-consumables are reported as
        // success at each start and unconsumed consumables get consumed.
        Toast.makeText(this, R_APP_RESTORING_TRANSACTIONS, Toast.LENGTH_SHORT).show();
        m_billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, new PurchasesResponseListener()
        {
            @Override
            public void onQueryPurchasesResponse(BillingResult result, List<Purchase> purchases)
            {
                for(Purchase purchase : purchases)
                    handlePurchase(purchase);
            }
        });
    }

    @Override
    public void rerequestProductsDetails()
    {
        // Refreshes the cache for every product id the game reports; does nothing while billing is
        // off.
        if(isInAppPurchasesSupported())
            queryProductsDetails(Arrays.asList(nativeGetInAppProductsSKUs()), null);
    }

    private void queryProductsDetails(List<String> product_ids, final Runnable then)
    {
        SkuDetailsParams params = SkuDetailsParams.newBuilder().setSkusList(product_ids).setType(BillingClient.SkuType.INAPP).build();
        m_billingClient.querySkuDetailsAsync(params, new SkuDetailsResponseListener()
        {
            @Override
            public void onSkuDetailsResponse(BillingResult result, List<SkuDetails> details_list)
            {
                // The code is kept even when a list comes back, and the continuation runs whether
                // or not the query succeeded, so launchPurchase decides from the cache.
                m_detailsResponseCode = result.getResponseCode();
                if(details_list != null)
                {
                    for(SkuDetails details : details_list)
                        m_productDetails.put(details.getSku(), details);
                }
                if(then != null)
                    then.run();
            }
        });
    }

    @Override
    public String getProductPrice(String product_id)
    {
        SkuDetails details = m_productDetails.get(product_id);
        // Without cached details the base class's price is returned.
        return (details != null) ? details.getPrice() : super.getProductPrice(product_id);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        // Only the two billing dialogs are built here; any other id goes to the base class.
        switch(id)
        {
            case DIALOG_BILLING_NOT_SUPPORTED_ID:
                return createStoreDialog(R_APP_BILLING_NOT_SUPPORTED_TITLE, R_APP_BILLING_NOT_SUPPORTED_MESSAGE);
            case DIALOG_CANNOT_CONNECT_ID:
                return createStoreDialog(R_APP_CANNOT_CONNECT_TITLE, R_APP_CANNOT_CONNECT_MESSAGE);
        }
        return super.onCreateDialog(id);
    }

    private Dialog createStoreDialog(int title_id, int message_id)
    {
        return new AlertDialog.Builder(this)
                .setTitle(title_id)
                .setIcon(R_ICON)
                .setMessage(message_id)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, null)
                .setNegativeButton(R_APP_LEARN_MORE, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // Learn more opens the help address from the resources in a viewing
                        // activity.
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R_APP_HELP_URL))));
                    }
                })
                .create();
    }

    //------------------------LEADERBOARDS AND ACHIEVEMENTS-----------------------------------

    @Override
    public void submitScore()
    {
        // A score is sent only while signed in, for a mode that has a leaderboard, and only when
        // it is above 0.
        String leaderboard_id = getLeaderboard(getGameModeName());
        if(m_signedIn && leaderboard_id != null && getGameResult() > 0)
            PlayGames.getLeaderboardsClient(this).submitScore(leaderboard_id, getGameResult());
    }

    @Override
    public void showScore(int scoreViewId, int gameMode)
    {
        // Without sign-in or an internet connection nothing is shown; the mode used is the one
        // getGameModeName gives, not the gameMode argument.
        if(!m_signedIn || !isInternetAvailable())
            return;

        // A mode without its own leaderboard opens the list of all leaderboards.
        String leaderboard_id = getLeaderboard(getGameModeName());
        (leaderboard_id != null ? PlayGames.getLeaderboardsClient(this).getLeaderboardIntent(leaderboard_id)
                                : PlayGames.getLeaderboardsClient(this).getAllLeaderboardsIntent())
            .addOnSuccessListener(new OnSuccessListener<Intent>()
            {
                @Override
                public void onSuccess(Intent screen)
                {
                    startActivity(screen);
                }
            });
    }

    @Override
    public void submitAchievement(String id, double success)
    {
        String achievement_id = getAchievement(id);
        // Only full completion unlocks: 99.9 does nothing and 100 or more unlocks; partial
        // progress is not sent.
        if(m_signedIn && achievement_id != null && success >= 100.0)
            PlayGames.getAchievementsClient(this).unlock(achievement_id);
    }
}
