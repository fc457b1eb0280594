// Stand-in for the Play Store's in-app billing service (v3), bound for
// "com.android.vending.billing.InAppBillingService.BIND" in package com.android.vending.
// It owns nothing and answers unpaid: its buy screen (the BUY_INTENT it hands out, carrying the product
// asked for) comes back cancelled, unless the test's own call pay(sku) has paid for that product; a paid
// product is then owned, listed by getPurchases with its purchase data and signature, until
// consumePurchase accepts its token (once).
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/**
 * Every method takes the caller's API version and package name unchecked, so a version or package
 * that Play's service would refuse still gets answers here.
 */
public class BillingService extends IInAppBillingService.Stub {
    public static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
    public static final int RESULT_OK = 0, RESULT_USER_CANCELED = 1, RESULT_ITEM_ALREADY_OWNED = 7,
            RESULT_ITEM_NOT_OWNED = 8;

    private final Set<String> paid = new HashSet<String>();
    private final Map<String, String[]> owned = new LinkedHashMap<String, String[]>(); // sku -> data, signature, token
    private final KeyPair key;
    private String buySku, buyPayload;

    /** Makes bindService reach a new store for this application, and returns it. */
    public static BillingService install() {
        BillingService store = new BillingService();
        Intent bind = new Intent(BIND_ACTION).setPackage("com.android.vending");
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", BillingService.class.getName()), store);
        return store;
    }

    private BillingService() {
        try {
            // The key is made for each store, not the app's Play key, so these signatures do not
            // verify with the public key that Play gives the app.
            key = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The test's own call: the user pays for this product in the next buy screen for it. */
    public synchronized void pay(String sku) {
        paid.add(sku);
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> items = new ArrayList<String>(), data = new ArrayList<String>(), signatures = new ArrayList<String>();
        for (Map.Entry<String, String[]> e : owned.entrySet()) {
            items.add(e.getKey());
            data.add(e.getValue()[0]);
            signatures.add(e.getValue()[1]);
        }
        Bundle b = new Bundle();
        b.putInt("RESPONSE_CODE", RESULT_OK);
        b.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", items);
        b.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        b.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return b;
    }

    @Override
    public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Bundle b = new Bundle();
        if (owned.containsKey(sku)) {
            b.putInt("RESPONSE_CODE", RESULT_ITEM_ALREADY_OWNED);
            return b;
        }
        StandInHttp.print("store", "getBuyIntent sku=" + sku + " payload=" + developerPayload);
        buySku = sku;
        buyPayload = developerPayload;
        Context app = RuntimeEnvironment.getApplication();
        Intent screen = new Intent("com.android.vending.billing.PURCHASE").setPackage("com.android.vending").putExtra("sku", sku);
        b.putInt("RESPONSE_CODE", RESULT_OK);
        b.putParcelable("BUY_INTENT", PendingIntent.getActivity(app, 0, screen,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        return b;
    }

    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        for (Map.Entry<String, String[]> e : owned.entrySet()) {
            if (e.getValue()[2].equals(purchaseToken)) {
                owned.remove(e.getKey());
                return RESULT_OK;
            }
        }
        return RESULT_ITEM_NOT_OWNED;
    }

    /**
     * Closes the buy screen the activity opened with the BUY_INTENT, if one is open: its result goes to
     * the activity's onActivityResult, paid (RESULT_OK with the purchase data and signature) if the test
     * paid for the product, otherwise cancelled. Returns whether a screen was open.
     */
    public boolean closeBuyScreen(Activity activity) {
        ShadowActivity.IntentSenderRequest request = shadowOf(activity).getLastIntentSenderRequest();
        int resultCode;
        Intent data = null;
        synchronized (this) {
            if (request == null || buySku == null) {
                return false;
            }
            if (paid.remove(buySku)) {
                String token = UUID.randomUUID().toString();
                String json;
                try {
                    json = new JSONObject().put("orderId", "GPA." + token.substring(0, 8))
                            .put("packageName", activity.getPackageName()).put("productId", buySku)
                            .put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
                            .put("developerPayload", buyPayload).put("purchaseToken", token).toString();
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
                String signature = sign(json);
                owned.put(buySku, new String[] { json, signature, token });
                resultCode = Activity.RESULT_OK;
                data = new Intent().putExtra("RESPONSE_CODE", RESULT_OK).putExtra("INAPP_PURCHASE_DATA", json)
                        .putExtra("INAPP_DATA_SIGNATURE", signature);
            } else {
                resultCode = Activity.RESULT_CANCELED;
            }
            buySku = null;
        }
        shadowOf(activity).callOnActivityResult(request.requestCode, resultCode, data);
        return true;
    }

    private String sign(String data) {
        try {
            Signature s = Signature.getInstance("SHA1withRSA");
            s.initSign(key.getPrivate());
            s.update(data.getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(s.sign(), Base64.NO_WRAP);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
