/*
 * Runs a looper thread that takes Messages from the game side and acts on them: it shows Cocos2d-x
 * dialogs, copies text to the clipboard, drives Google Play in-app billing and calls RMCManager.
 * Billing outcomes go back to the activity through its schedule methods rather than as return
 * values. Each RMC step runs in its own worker thread. On code 90 it posts a retry message to this
 * thread's Handler, which calls the same method again with retry set to true. A successful RMC
 * start is chained into an RMC end that carries the score. The Handler exists only once the thread
 * has started and its looper is prepared.
 */
package jp.co.braralio.orbitsaga;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;

import jp.jalletia.rmc.RMCManager;

import org.cocos2dx.lib.Cocos2dxEditBoxDialog;
import org.cocos2dx.lib.Cocos2dxHandler;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * ScarletHelper: A helper thread that handles messages passed between
 * the game engine and the UI.
 */
public class ScarletHelper extends HandlerThread implements Handler.Callback {

	/**
	 * Protocol version passed as the first argument to every billing service call in this class.
	 */
	public static final int GOOGLE_PLAY_IAB_PROTOCOL_VER = 3;

	public static final String PURCHASE_TAG = "OrbitSaga-Purchase";

	private ScarletNativeActivity mActivity;
	private Handler mHandler;

	/**
	 * Values for Message.what; they share one switch with the Cocos2dxHandler dialog codes, so a
	 * clash would be a duplicate case label and would not compile.
	 */
	public static final int HANDLER_BUY_PRODUCT = 1000;
	public static final int HANDLER_CONSUME_PRODUCT = 1001;
	public static final int HANDLER_COPYTO_CLIPBOARD = 1002;

	// RMC相关
	public static final String RMC_TAG = "OrbitSaga-RMC";
	public static final String RMC_APP_ID = "YOUR_RMC_APP_ID";
	public static final String RMC_APP_SERVURL = "https://rmc.jalletia.jp/proto";
	/**
	 * Passed to rmc_app_init together with the server URL, the app id and the version string.
	 */
	public static final String RMC_APP_SCHEMEURL = "jp.co.braralio.orbitsaga://round1_rmc";

	/**
	 * Last RMCManager message after a check, start or end; written from the worker threads these
	 * methods start.
	 */
	public String mRMCAppMessage = "";
	public String mRMCInitMessage = "";
	/**
	 * Set to true only by rmcAppInitialize's worker, on code 0 or 10; rmcAppCheck refuses to run
	 * while it is false.
	 */
	public boolean mRMCInitialized = false;
	/**
	 * Set to true when a check returns 0 or 10; cleared at the start of every check and by
	 * rmcAppEnd before its worker starts.
	 */
	public boolean mRMCGameReady = false;
	/**
	 * The RETRY codes re-enter the matching method with retry set to true, and START_SUCCESS calls
	 * rmcAppEnd with the score carried in msg.obj.
	 */
	public static final int HANDLER_RMC_INIT_RETRY = 2001;
	public static final int HANDLER_RMC_CHECK_READY = 2002;
	public static final int HANDLER_RMC_CHECK_RETRY = 2003;
	public static final int HANDLER_RMC_START_SUCCESS = 2004;
	public static final int HANDLER_RMC_START_RETRY = 2005;
	public static final int HANDLER_RMC_END_RETRY = 2006;

	public ScarletHelper(ScarletNativeActivity ctx) {
		super("ScaletHelper");
		mActivity = ctx;
	}

	@Override
	public boolean handleMessage(Message msg) {
		// Cases that return true end handling here. Those that break reach return false, which
		// lets the Handler run its own handleMessage; for the plain Handler built in
		// onLooperPrepared, that does nothing more.
		switch (msg.what) {
		// Dialog
		case Cocos2dxHandler.HANDLER_SHOW_DIALOG: {
			showDialog(msg);
			return true;
		}
		// Edit box
		case Cocos2dxHandler.HANDLER_SHOW_EDITBOX_DIALOG: {
			showEditBoxDialog(msg);
			return true;
		}
		// Start purchasing an item
		case HANDLER_BUY_PRODUCT: {
			// msg.obj must be a Bundle holding "ProductID" and "Payload" strings.
			Bundle b = (Bundle)msg.obj;
			beginPurchase(b.getString("ProductID"), b.getString("Payload"));
			return true;
		}
		// Consume a product.
		case HANDLER_CONSUME_PRODUCT: {
			// msg.obj is the purchase token string; a failed consume is only logged and is not
			// reported to the activity.
			String token = (String)msg.obj;
			int rc = consumeProduct(token);
			if (rc != IabHelper.BILLING_RESPONSE_RESULT_OK) {
				Log.e(PURCHASE_TAG, "Failed on consuming product. Response code: " + rc);
			}
			return true;
		}
		case HANDLER_COPYTO_CLIPBOARD:{
			// The Bundle carries the clip's "label" and "content" strings.
			Bundle b = (Bundle) msg.obj; 
			ClipboardManager clipbManager = (ClipboardManager)mActivity.getSystemService(Context.CLIPBOARD_SERVICE);
            // newPlainText takes the label first, then the text to copy.
            ClipData clipData = ClipData.newPlainText(
            		b.getString("label"),
            		b.getString("content"));
            clipbManager.setPrimaryClip(clipData);
			break;
		}
		// RMC
		case HANDLER_RMC_INIT_RETRY:
			// The version string travels in msg.obj, so the retry initializes with the same value.
			rmcAppInitialize(true, (String)(msg.obj));
			break;
		case HANDLER_RMC_CHECK_READY:
			// Posted by rmcAppCheck on code 10 and consumed here with no further work.
			break;
		case HANDLER_RMC_START_SUCCESS:
			// The game has started; report the score.
			rmcAppEnd(false, (String)(msg.obj));
			break;
		case HANDLER_RMC_CHECK_RETRY:
			// This is the second attempt: with retry set to true, a second code 90 stops instead
			// of posting again.
			rmcAppCheck(true);
			break;
		case HANDLER_RMC_START_RETRY:
			rmcAppStart(true, (String)(msg.obj));
			break;
		case HANDLER_RMC_END_RETRY:
			rmcAppEnd(true, (String)(msg.obj));
			break;
		default:
			break;
		}

		return false;
	}

	public Handler getHandler() {
		return mHandler;
	}

	@Override
	protected void onLooperPrepared() {
		// The Handler is bound to this thread's looper, so every message sent to it is handled on
		// this thread; getHandler returns null until this has run.
		mHandler = new Handler(this);
	}

	@SuppressWarnings("deprecation")
	private void showDialog(Message msg) {
		Cocos2dxHandler.DialogMessage dialogMessage = (Cocos2dxHandler.DialogMessage) msg.obj;

		// The single Ok button's listener just returns, so tapping it only dismisses the dialog.
		new AlertDialog.Builder(this.mActivity).setTitle(dialogMessage.titile)
				.setMessage(dialogMessage.message).setPositiveButton("Ok",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								return;
							}
						}).create().show();
	}

	private void showEditBoxDialog(Message msg) {
		Cocos2dxHandler.EditBoxMessage editBoxMessage = (Cocos2dxHandler.EditBoxMessage) msg.obj;
		// The confirm label comes from resources; every other setting is copied from the message.
		new Cocos2dxEditBoxDialog(mActivity, editBoxMessage.title,
				editBoxMessage.content, mActivity.getResources().getString(
						R.string.confirm_btn_label), editBoxMessage.inputMode,
				editBoxMessage.inputFlag, editBoxMessage.returnType,
				editBoxMessage.maxLength).show();
	}

	/*
	 * Start a purchase.
	 */
	private void beginPurchase(String productID, String payload) {
		// A missing activity or service connection leaves srv null, which is reported below as
		// BILLING_RESPONSE_RESULT_ERROR.
		IInAppBillingService srv = null;
		if (mActivity != null && mActivity.getBillingServiceConn() != null) {
			srv = mActivity.getBillingServiceConn().getService();
		}

		if (srv == null) {
			/*
			 * Service not initialized!
			 */
			mActivity.schedulePurchaseResultNotify(IabHelper.BILLING_RESPONSE_RESULT_ERROR);
			return;
		}

		/*
		 * Check if any purchase that need to be acknowledged exists.
		 */
		try {
			// The null continuation token asks for the first page of owned in-app items.
			Bundle ownedItems = srv.getPurchases(GOOGLE_PLAY_IAB_PROTOCOL_VER, mActivity.getPackageName(), "inapp", null);
			int responseCode = ownedItems.getInt("RESPONSE_CODE");

			if (responseCode != IabHelper.BILLING_RESPONSE_RESULT_OK) {
				// Failed on getting the list of purchased items.
				Log.w(PURCHASE_TAG, "Failed on getting list of purchased items.");
				mActivity.schedulePurchaseResultNotify(responseCode);
				return;
			} else {
				// Iterate through each product and find out if there is any anyknown product.
				ArrayList<String> ownedProducts = ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
				// The three lists are parallel: index i in each refers to the same purchase, so
				// the receipt and signature are read at the matching product's index.
				ArrayList<String> receiptDetails = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
				ArrayList<String> receiptSignatures = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
				
				// An owned product whose ID matches was bought but not consumed, so its receipt is
				// resent and the method returns without calling invokePurchase.
				for (int i = 0; i < ownedProducts.size(); i++) {
					String pid = ownedProducts.get(i);
					if (pid.equals(productID)) {
						// Found a known product. It must be a purchased but not
						// yet consumed product.
						String receiptData = receiptDetails.get(i);
						String receiptSignature = receiptSignatures.get(i);
						String token;
						try {
							JSONObject jo = new JSONObject(receiptData);
							// getString throws JSONException when the key is missing, and the
							// catch reports that as an error.
							token = jo.getString("purchaseToken");
						} catch (JSONException e) {
							// Ouch! Invalid JSON data!
							Log.e(PURCHASE_TAG, "Invalid purchase receipt JSON content!");
							mActivity.schedulePurchaseResultNotify(IabHelper.BILLING_RESPONSE_RESULT_ERROR);
							return;
						}
						
						if (token == null) {
							Log.e(PURCHASE_TAG, "Null purchaseToken.");
							// This is not good...
							mActivity.schedulePurchaseResultNotify(IabHelper.BILLING_RESPONSE_RESULT_ERROR);
							return;
						}
						
						// Send receiptData along with receiptSignature to server.
						Log.d(PURCHASE_TAG, "Found a purchased but not yet consumed product. Notify the receipt to server.");
						mActivity.scheduleSendPurchaseReceipt(receiptData, receiptSignature, token);
						return;
					}
				}
				// Continue to make a purchase on the specified product.
			}
		} catch (RemoteException e) {
			// This should never happen...
			Log.e(PURCHASE_TAG, "RemoteException happened on getting list of purchased items.");
			mActivity.schedulePurchaseResultNotify(IabHelper.BILLING_RESPONSE_RESULT_ERROR);
			return;
		}

		// Reached only when no owned item matched productID. OK means the buy intent was handed to
		// the activity and the final result arrives later, so only failures are reported here.
		int responseCode = invokePurchase(productID, payload);
		if (responseCode != IabHelper.BILLING_RESPONSE_RESULT_OK) {
			// Something's wrong.
			mActivity.schedulePurchaseResultNotify(responseCode);
		}
	}

	/**
	 * Fetches a buy intent and hands its PendingIntent to the activity. Returns OK once that is
	 * scheduled. Otherwise it returns the service's response code, or
	 * BILLING_RESPONSE_RESULT_ERROR for a missing service, a null intent or a RemoteException.
	 */
	private int invokePurchase(String productID, String payload) {
		IInAppBillingService srv = null;
		if (mActivity != null && mActivity.getBillingServiceConn() != null) {
			srv = mActivity.getBillingServiceConn().getService();
		}

		if (srv == null) {
			/*
			 * Service not initialized!
			 */
			return IabHelper.BILLING_RESPONSE_RESULT_ERROR;
		}

		try {
			Bundle buyIntentBundle = srv.getBuyIntent(
					GOOGLE_PLAY_IAB_PROTOCOL_VER, mActivity.getPackageName(),
					productID, "inapp", payload);
			
			int responseCode = buyIntentBundle.getInt("RESPONSE_CODE");
			if (responseCode != IabHelper.BILLING_RESPONSE_RESULT_OK) {
				// Failed on getBuyIntent()
				Log.e(PURCHASE_TAG, "Failed on getBuyIntent(): response code = " + responseCode);
				return responseCode;
			}
			
			PendingIntent pendingBuyIntent = buyIntentBundle.getParcelable("BUY_INTENT");
		
			if (pendingBuyIntent == null) {
				/*
				 * This should never happen. If so, something's wrong.
				 */
				Log.e(PURCHASE_TAG, "Null pendingBuyIntent!");
				return IabHelper.BILLING_RESPONSE_RESULT_ERROR;
			}
			
			/*
			 * Let's purchase the item.
			 */
			mActivity.scheduleSendPurchaseIntentForResult(pendingBuyIntent);
			
			return IabHelper.BILLING_RESPONSE_RESULT_OK;
			
		} catch (RemoteException e) {
			// This should never happen...
			Log.e(PURCHASE_TAG, "RemoteException happened on getting buy intent.");
			return IabHelper.BILLING_RESPONSE_RESULT_ERROR;
		}
	}

	/**
	 * Returns the service's response code, or BILLING_RESPONSE_RESULT_ERROR when the service is
	 * missing or the call throws RemoteException.
	 */
	private int consumeProduct(String purchaseToken) {
		IInAppBillingService srv = null;
		if (mActivity != null && mActivity.getBillingServiceConn() != null) {
			srv = mActivity.getBillingServiceConn().getService();
		}
		
		if (srv == null) {
			/*
			 * Service not initialized!
			 */
			return IabHelper.BILLING_RESPONSE_RESULT_ERROR;
		}
		
		try {
			int responseCode = srv.consumePurchase(GOOGLE_PLAY_IAB_PROTOCOL_VER,
					mActivity.getPackageName(), purchaseToken);
			
			if (responseCode != IabHelper.BILLING_RESPONSE_RESULT_OK) {
				// Failed on consuming the product.
				Log.w(PURCHASE_TAG, "Failed on consuming a product. Token= "
						+ purchaseToken + ", ResponseCode= " + responseCode);
			}
			
			return responseCode;
		} catch (RemoteException e) {
			Log.e(PURCHASE_TAG, "RemoteException happened on consuming a product.");
			return IabHelper.BILLING_RESPONSE_RESULT_ERROR;
		}
	}
	
	// ------------------------------------------------
	// Round1 RMCManager
	// ------------------------------------------------
	public void rmcAppCreate(Activity app){
		Log.i(RMC_TAG, "RMCManager.getInstance().create() called.");
		RMCManager.getInstance().create(app);
	}
	
	public void rmcAppRegister(Activity app){
		Log.i(RMC_TAG, "rmcAppRegister() called.");
		
		// Only an ACTION_VIEW launch passes its data URI, as a string, to rmc_app_regist; any
		// other launch is ignored. A result of -1 or below is logged but not reported to the
		// activity.
		String action = app.getIntent().getAction();
		if(Intent.ACTION_VIEW.equals(action)) {
			Uri uri = app.getIntent().getData();
			int ret = RMCManager.getInstance().rmc_app_regist(uri.toString());
			String message = RMCManager.getInstance().rmc_get_message();
			if(ret <= -1){
				//Exception
				Log.e(RMC_TAG, "rmc_app_regist : encounter system error.");
			}
			
			Log.d(RMC_TAG, "rmc_app_regist : uri=" + uri.toString() + "; return=" + message);
		}
	}
	
	/*
	 * RMC return codes: 0 = success, 10 = success (skipped / already done),
	 * 11 = not qualified, 90 = retryable error, 99 = non-retryable error.
	 * notifyRMCEvent codes: 1 = not initialized, 2 = not qualified, 4 = error.
	 */
	public void rmcAppInitialize(boolean retry, final String ver){
		// Once initialized, later calls start no thread. Codes 11, 99 and a second 90 leave the
		// flag false, so a later call tries again. Example: a first call gets 90 with retry false,
		// posts INIT_RETRY with ver, and handleMessage runs rmcAppInitialize(true, ver); if that
		// also gets 90, it logs and stops.
		if(!mRMCInitialized){
			new Thread(new Runnable() {
				@Override
				public void run() {
					int ret = RMCManager.getInstance().rmc_app_init(
							RMC_APP_SERVURL,
							RMC_APP_ID,
							ver,
							RMC_APP_SCHEMEURL
							);
					mRMCInitMessage = RMCManager.getInstance().rmc_get_message();
					Log.d(RMC_TAG, "rmc_app_init : return=" + String.valueOf(ret) + ", message=" + mRMCInitMessage);
				
					// Negative codes return before the switch, and unlisted codes fall to default;
					// neither changes mRMCInitialized.
					if(ret <= -1){
						Log.e(RMC_TAG, "rmc_app_init : encounter system error.");
						return;
					}
					
					switch (ret) {
					case 0:
						mRMCInitialized = true;
						break;
					case 10:
						mRMCInitialized = true;
						break;
					case 11:
						Log.e(RMC_TAG, "rmc_app_init : not qualified.");
						mRMCInitialized = false;
						break;
					case 90:
						if(!retry){
							Log.e(RMC_TAG, "rmc_app_init : with error, going to retry.");
							//需要Retry,再来一次
							Message msg = new Message();
							msg.what = HANDLER_RMC_INIT_RETRY;
							msg.obj = ver;
							mHandler.sendMessage(msg);
						} else {
							Log.e(RMC_TAG, "rmc_app_init : with error, stop retry.");
							mRMCInitialized = false;
						}
						break;
					case 99:
						Log.e(RMC_TAG, "rmc_app_init : with error, unable to retry.");
						mRMCInitialized = false;
						break;
					default:
						break;
					}
				}
			}).start();
		}
	}
	
	public void rmcAppCheck(boolean retry){
		if(!mRMCInitialized){
			Log.e(RMC_TAG, "rmcAppCheck() called. RMCManager is not initialized.");
			// Reports event 1 and starts no thread when initialization has not succeeded.
			mActivity.notifyRMCEvent(1);
			return;
		}
		
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Cleared before the call, so mRMCGameReady reads false while a check is in flight
				// and stays false unless the result is 0 or 10.
				mRMCGameReady = false;
				int ret = RMCManager.getInstance().rmc_app_check(
						RMC_APP_SERVURL,
						RMC_APP_ID
						);
			    
				mRMCAppMessage = RMCManager.getInstance().rmc_get_message();
				Log.d(RMC_TAG, "rmc_app_check : return=" + String.valueOf(ret) + ", message=" + mRMCAppMessage);
			    
				if(ret <= -1){
					Log.e(RMC_TAG, "rmc_app_check : encounter system error.");
					mActivity.notifyRMCEvent(4);
					return;
				}
				
				switch (ret) {
				case 0:
					//检查通过，可以进行到下一步操作
					mRMCGameReady = true;
					break;
				case 10:
					mRMCGameReady = true;
					// 检查已经通过
					Message msg = new Message();
					msg.what = HANDLER_RMC_CHECK_READY;
					// The READY message is consumed by handleMessage without further action.
					mHandler.sendMessage(msg);
					break;
				case 11:
					// 检查未通过
					Log.e(RMC_TAG, "rmc_app_check : impossible to participate.");
					mActivity.notifyRMCEvent(2);
					mRMCGameReady = false;
					break;
				case 90:
					// 在检查的时候发生了错误
					if(!retry){
						Log.e(RMC_TAG, "rmc_app_check : with error, going to retry.");
						//需要Retry,再来一次
						Message msg2 = new Message();
						msg2.what = HANDLER_RMC_CHECK_RETRY;
						mHandler.sendMessage(msg2);
					} else {
						Log.e(RMC_TAG, "rmc_app_check : with error, stop retry.");
						mActivity.notifyRMCEvent(4);
						mRMCGameReady = false;
					}
					break;
				case 99:
					Log.e(RMC_TAG, "rmc_app_check : with error, unable to retry.");
					mActivity.notifyRMCEvent(4);
					mRMCGameReady = false;
					break;
				default:
					break;
				}
			}
		}).start();
	}
	
	/**
	 * Codes 0 and 10 both post START_SUCCESS with the score, so handleMessage moves straight to
	 * rmcAppEnd(false, score). Code 11 reports event 2. Negative codes, 99 and a second 90 report
	 * event 4.
	 */
	public void rmcAppStart(boolean retry, final String score){
		new Thread(new Runnable() {
			@Override
			public void run() {
				int ret = RMCManager.getInstance().rmc_app_start(
						RMC_APP_SERVURL,
						RMC_APP_ID
						);
			    
				mRMCAppMessage = RMCManager.getInstance().rmc_get_message();
				Log.d(RMC_TAG, "rmc_app_start : return=" + String.valueOf(ret) + ", message=" + mRMCAppMessage);
			    
				if(ret <= -1){
					Log.e(RMC_TAG, "rmc_app_start : encounter system error.");
					mActivity.notifyRMCEvent(4);
					
					return;
				}
				
				switch (ret) {
				case 0:
					// 开始游戏（已跳过）
					Log.i(RMC_TAG, "rmc_app_start : skipped(success).");
					Message msg = new Message();
					msg.what = HANDLER_RMC_START_SUCCESS;
					msg.obj = score;
					mHandler.sendMessage(msg);
					break;
				case 10:
					// 开始游戏
					Log.i(RMC_TAG, "rmc_app_start : successfully.");
					Message msg2 = new Message();
					msg2.what = HANDLER_RMC_START_SUCCESS;
					msg2.obj = score;
					mHandler.sendMessage(msg2);					
					break;
				case 11:
					Log.e(RMC_TAG, "rmc_app_start : impossible to participate.");
					mActivity.notifyRMCEvent(2);
					break;
				case 90: {
					// 在检查的时候发生了错误
					if(!retry){
						Log.e(RMC_TAG, "rmc_app_start : with error, going to retry.");
						//需要Retry,再来一次
						Message msg3 = new Message();
						msg3.what = HANDLER_RMC_START_RETRY;
						msg3.obj = score;
						mHandler.sendMessage(msg3);
					} else {
						Log.e(RMC_TAG, "rmc_app_start : with error, stop retry.");
						mActivity.notifyRMCEvent(4);
					}
					break;
				}
				case 99:
					Log.e(RMC_TAG, "rmc_app_start : with error, unable to retry.");
					mActivity.notifyRMCEvent(4);
					break;
				default:
					break;
				}
			}
		}).start();
	}
	
	public void rmcAppEnd(boolean retry, final String score){
		// Cleared on the calling thread before the worker starts, so readiness needs a new
		// successful check after every end.
		mRMCGameReady = false;
		new Thread(new Runnable() {
			@Override
			public void run() {
				int ret = RMCManager.getInstance().rmc_app_end(
						RMC_APP_SERVURL,
						RMC_APP_ID,
						score
						);
			    
				mRMCAppMessage = RMCManager.getInstance().rmc_get_message();
				Log.d(RMC_TAG, "rmc_app_end : return=" + String.valueOf(ret) + ", message=" + mRMCAppMessage);
			    
				if(ret <= -1){
					Log.e(RMC_TAG, "rmc_app_end : encounter system error.");
					mActivity.notifyRMCEvent(4);
					return;
				}
				
				// Codes 0 and 10 only log; a first code 90 repeats the end through END_RETRY with
				// the same score string.
				switch (ret) {
				case 0:
					Log.i(RMC_TAG, "rmc_app_end : skipped(success). socre = " + String.valueOf(score));
					break;
				case 10:
					Log.i(RMC_TAG, "rmc_app_end : successfully. score = " + String.valueOf(score));
					break;
				case 11:
					Log.e(RMC_TAG, "rmc_app_end : impossible.");
					mActivity.notifyRMCEvent(2);
					break;
				case 90:
					// 在检查的时候发生了错误
					if(!retry){
						Log.e(RMC_TAG, "rmc_app_end : with error, going to retry.");
						//需要Retry,再来一次
						Message msg2 = new Message();
						msg2.what = HANDLER_RMC_END_RETRY;
						msg2.obj = score;
						mHandler.sendMessage(msg2);
					} else {
						Log.e(RMC_TAG, "rmc_app_end : with error, stop retry.");
						mActivity.notifyRMCEvent(4);
					}
					break;
				case 99:
					Log.e(RMC_TAG, "rmc_app_end : with error, unable to retry.");
					mActivity.notifyRMCEvent(4);
					break;
				default:
					break;
				}
			}
		}).start();
	}
}
