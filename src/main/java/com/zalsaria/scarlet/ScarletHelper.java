/*
 * Runs game-side requests on a background looper thread: alert dialogs, edit boxes, clipboard
 * copies and Google Play in-app billing calls. Once the thread starts, onLooperPrepared creates
 * the Handler, callers post Messages to it, and handleMessage routes each one by its what code. A
 * purchase first asks the billing service, reached through the activity's billing connection, for
 * owned items, so an unconsumed copy of the product is sent on as a receipt instead of bought
 * again. Otherwise a buy intent is fetched and handed back to the activity. Purchase results and
 * failures return through the activity's schedule methods, while consume failures are only logged.
 */
package com.zalsaria.scarlet;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;

import org.cocos2dx.lib.Cocos2dxEditBoxDialog;
import org.cocos2dx.lib.Cocos2dxHandler;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The thread's single Looper handles posted messages one at a time, in order, so billing calls
 * never overlap and stay off the caller's thread.
 */
public class ScarletHelper extends HandlerThread implements Handler.Callback {
    /**
     * These request codes share one switch with the Cocos2dx dialog codes, so their values must
     * differ from those.
     */
    public static final int HANDLER_BUY_PRODUCT = 1000;
    public static final int HANDLER_CONSUME_PRODUCT = 1001;
    public static final int HANDLER_COPYTO_CLIPBOARD = 1002;

    /**
     * In-app billing API version passed to every billing service call.
     */
    public static final int GOOGLE_PLAY_IAB_PROTOCOL_VER = 3;
    public static final String PURCHASE_TAG = "Scarlet-Purchase";

    /**
     * Set on the helper thread once its looper is ready and null before that.
     */
    private Handler mHandler;
    /**
     * Supplies the billing connection, package name and resources, and carries results back
     * through its schedule methods.
     */
    private ScarletNativeActivity mActivity;

    public ScarletHelper(ScarletNativeActivity ctx) {
        super("ScaletHelper");
        mActivity = ctx;
    }

    /**
     * Returns true for the dialog, edit-box, buy and consume codes. For the clipboard copy, which
     * falls through, and for any unknown code it returns false, telling the Handler the callback
     * did not handle the message. Example: what=1000 with a Bundle holding "ProductID"="gem_pack"
     * and "Payload"="p1" calls beginPurchase("gem_pack", "p1").
     */
    @Override
    public boolean handleMessage(Message msg) {
        boolean message = true;
        switch(msg.what)
        {
            case Cocos2dxHandler.HANDLER_SHOW_DIALOG:
                showDialog(msg);
                break;
            case Cocos2dxHandler.HANDLER_SHOW_EDITBOX_DIALOG:
                showEditBoxDialog(msg);
                break;
            case HANDLER_BUY_PRODUCT:
                {
                    // Buy requests carry a Bundle, and a missing key passes null for that
                    // argument.
                    Bundle b = (Bundle)msg.obj;
                    beginPurchase(b.getString("ProductID"), b.getString("Payload"));
                }
                break;
            case HANDLER_CONSUME_PRODUCT:
                {
                    // Consume requests carry the purchase token itself as msg.obj. A nonzero code
                    // is logged here as well as in consumeProduct's own warning.
                    String token = (String)msg.obj;
                    int responseCode = consumeProduct(token);
                    if (responseCode != 0) {
                        Log.e(PURCHASE_TAG, "Failed on consuming product. Response code: " + responseCode);
                    }
                }
                break;
            case HANDLER_COPYTO_CLIPBOARD:
                {
                    Bundle b = (Bundle)msg.obj;
                    // Copy requests carry a Bundle with "label" and "content" keys.
                    ClipboardManager clipbManager = (ClipboardManager)this.mActivity.getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText(b.getString("label"), b.getString("content"));
                    clipbManager.setPrimaryClip(clip);                   
                }
                // falls through: the message is reported as not handled
            default:
                message = false;
                break;
        }
        return message;
    }

    /**
     * Callers must start the thread and let its looper prepare first, or this returns null.
     */
    public Handler getHandler()
    {
        return mHandler;
    }

    @Override
    protected void onLooperPrepared(){
        // Binding the Handler to this thread's looper makes every posted message run here, with
        // this object as the callback.
        mHandler = new Handler(this);
    }

    private void showDialog(Message msg) {
        // The positive button's listener is empty, so pressing it only dismisses the dialog.
        Cocos2dxHandler.DialogMessage dialogMessage = (Cocos2dxHandler.DialogMessage)msg.obj;
        (new AlertDialog.Builder(mActivity))
            .setTitle(dialogMessage.titile)
            .setMessage(dialogMessage.message)
            .setPositiveButton("Ok",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    }).create().show();
    }

    private void showEditBoxDialog(Message msg) {
        final Cocos2dxHandler.EditBoxMessage editBoxMessage = (Cocos2dxHandler.EditBoxMessage)msg.obj;
        // The confirm label comes from the app's string resources, and the other settings come
        // unchanged from the engine's message.
        Cocos2dxEditBoxDialog dialog = new Cocos2dxEditBoxDialog(mActivity, editBoxMessage.title, editBoxMessage.content,
                mActivity.getResources().getString(R.string.confirm_btn_label),
                editBoxMessage.inputMode,
                editBoxMessage.inputFlag, editBoxMessage.returnType, editBoxMessage.maxLength);
        dialog.show();
    }

    // Response codes: 0 = OK, 6 = error
    private void beginPurchase( String productID, String payload) {
        // The service is looked up again on each call, so a connection that is missing or not yet
        // bound reports code 6 instead of going on.
        IInAppBillingService service = null;

        if (mActivity != null && mActivity.getBillingServiceConn() != null)
        {
            service = mActivity.getBillingServiceConn().getService();
        }

        if (service == null) {
            mActivity.schedulePurchaseResultNotify(6);
        }
        else {
            try {
                // Owned, unconsumed items are checked before buying, so an earlier purchase that
                // was never consumed is recovered rather than bought again.
                Bundle bundle = service.getPurchases(
                        GOOGLE_PLAY_IAB_PROTOCOL_VER, mActivity.getPackageName(), "inapp", null);

                int responseCode = bundle.getInt("RESPONSE_CODE");
                if (responseCode != 0) {
                    Log.w(PURCHASE_TAG, "Failed on getting list of purchased items.");
                    mActivity.schedulePurchaseResultNotify(responseCode);
                    return;
                }
                else {
                    // The three lists are parallel: index i in each describes the same purchase,
                    // so a product at i pairs with the receipt JSON and signature at i.
                    ArrayList<String> ownedProducts =
                            bundle.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
                    ArrayList<String> receiptDetails =
                            bundle.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                    ArrayList<String> receiptSignatures =
                            bundle.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");

                    // Only the first matching product is acted on. Every branch inside returns, so
                    // a match never reaches invokePurchase.
                    for (int i = 0; i < ownedProducts.size(); ++i) {
                        String pid = ownedProducts.get(i);
                        if (pid.equals(productID)) {
                            String receiptData = receiptDetails.get(i);
                            String receiptSignature = receiptSignatures.get(i);
                            String token;
                            try {
                                // The receipt is parsed only to extract purchaseToken. Malformed
                                // JSON or a missing key throws JSONException and ends the request
                                // with code 6.
                                JSONObject jo = new JSONObject(receiptData);
                                token = jo.getString("purchaseToken");
                            }
                            catch (JSONException e)
                            {
                                Log.e(PURCHASE_TAG, "Invalid purchase receipt JSON content!");
                                mActivity.schedulePurchaseResultNotify(6);
                                return;
                            }
                            if (token == null) {
                                Log.e(PURCHASE_TAG, "Null purchaseToken.");
                                mActivity.schedulePurchaseResultNotify(6);
                            }
                            else {
                                Log.d(PURCHASE_TAG, "Found a purchased but not yet consumed product. Notify the receipt to server.");
                                // Hands the raw receipt, its signature and the token to the
                                // activity to send to the server, in place of a new purchase.
                                mActivity.scheduleSendPurchaseReceipt(receiptData, receiptSignature, token);
                            }
                            return;
                        }
                    }//for
                }//else
            }//try
            catch (RemoteException e) {
                Log.e(PURCHASE_TAG, "RemoteException happened on getting list of purchased items.");
                mActivity.schedulePurchaseResultNotify(6);
                return;
            }

            // Reached only when the product is not among the owned items. A zero code means the
            // buy intent was handed off and the outcome arrives later through the activity, so
            // only failures are notified here.
            int responseCode = invokePurchase(productID, payload);
            if (responseCode != 0) {
                mActivity.schedulePurchaseResultNotify(responseCode);
            }
        }
    }

    /**
     * Returns 0 once the buy intent is scheduled on the activity. It returns Play's own response
     * code when getBuyIntent refuses, and 6 when the service is missing, the remote call throws or
     * no intent comes back.
     */
    private int invokePurchase(String productID, String payload) {
        IInAppBillingService service = null;

        if (mActivity != null && mActivity.getBillingServiceConn() != null)
        {
            service = mActivity.getBillingServiceConn().getService();
        }

        if (service == null) {
            return 6;
        }

        PendingIntent pendingBuyIntent = null;
        try {
            Bundle buyIntentBundle = service.getBuyIntent(ScarletHelper.GOOGLE_PLAY_IAB_PROTOCOL_VER,
                    mActivity.getPackageName(), productID, "inapp", payload);

            int responseCode = buyIntentBundle.getInt("RESPONSE_CODE");
            if (responseCode != 0) {
                Log.e(PURCHASE_TAG, "Failed on getBuyIntent(): response code = " + responseCode);
                return responseCode;
            }
            else {
                // The activity must launch this PendingIntent to show Play's purchase screen; this
                // thread only passes it on.
                pendingBuyIntent = buyIntentBundle.getParcelable("BUY_INTENT");
            }
        }//try
        catch (RemoteException e) {
            Log.e(PURCHASE_TAG, "RemoteException happened on getting buy intent.");
            return 6;
        }

        if (pendingBuyIntent == null) {
            Log.e(PURCHASE_TAG, "Null pendingBuyIntent!");
            return 6;
        }
        else {
            mActivity.scheduleSendPurchaseIntentForResult(pendingBuyIntent);
        }
        return 0;
    }

    /**
     * Returns Play's response code from consumePurchase, or 6 when the service is unavailable or
     * the call throws. Consuming lets the same product be bought again.
     */
    private int consumeProduct(String purchaseToken) {
        IInAppBillingService service = null;

        if (mActivity != null && mActivity.getBillingServiceConn() != null)
        {
            service = mActivity.getBillingServiceConn().getService();
        }

        if (service == null) {
            return 6;
        }

        try {
            int responseCode =
                    service.consumePurchase(GOOGLE_PLAY_IAB_PROTOCOL_VER, mActivity.getPackageName(), purchaseToken);
            if (responseCode != 0) {
                Log.w(PURCHASE_TAG, "Failed on consuming a product. Token= " + purchaseToken + ", ResponseCode= " + responseCode);
            }
            return responseCode;
        }//try
        catch (RemoteException e) {
            Log.e(PURCHASE_TAG, "RemoteException happened on consuming a product.");
            return 6;
        }
    }

}
