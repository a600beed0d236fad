/*
 * Wraps the bound billing service in a few asynchronous steps. startSetup binds the service and
 * stores its interface in the service field; queryInventoryAsync and launchPurchaseFlow read that
 * field and report billing unavailable while it is null. queryInventoryAsync fetches owned in-app
 * items on a new thread and posts the Inventory back to the main looper. launchPurchaseFlow
 * records the request code and listener and starts the buy screen; the caller must then pass its
 * activity result to handleActivityResult, which reports once. Purchase data from the service
 * reaches a listener or the inventory only after verifiedPurchase accepts it.
 */
package ua.daltefen.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;

/**
 * Talks to the Play Store's in-app billing service (API version 3): checks that billing is
 * supported, reads the items the user owns and starts a purchase. A purchase counts only when
 * its signature verifies against the app's public key.
 */
public class IabHelper {
	// Response codes of the billing API
	static final int RESPONSE_OK = 0;
	static final int RESPONSE_USER_CANCELED = 1;
	/**
	 * Also used here when the service is not bound or refuses to bind, not only when the service
	 * itself reports this code.
	 */
	static final int RESPONSE_BILLING_UNAVAILABLE = 3;
	/**
	 * The code used for local failures: remote exceptions, malformed replies, a buy reply without
	 * an intent and failed signature checks.
	 */
	static final int RESPONSE_ERROR = 6;

	private static final int API_VERSION = 3;
	private static final String ITEM_TYPE_INAPP = "inapp";
	/**
	 * Key of the response code in reply bundles; getResponseCode treats a reply without this key
	 * as OK.
	 */
	private static final String RESPONSE_CODE = "RESPONSE_CODE";
	private static final String BUY_INTENT = "BUY_INTENT";
	private static final String INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
	private static final String INAPP_DATA_SIGNATURE = "INAPP_DATA_SIGNATURE";
	private static final String INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
	private static final String INAPP_DATA_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";

	/**
	 * Kept as the application context, so the helper holds no reference to the activity that
	 * created it.
	 */
	private final Context context;
	private final String base64PublicKey;
	/**
	 * Null until onServiceConnected runs, and null again after a disconnect; queryPurchases and
	 * launchPurchaseFlow check it before each call to the service.
	 */
	private IInAppBillingService service;
	/**
	 * Set together with purchaseListener when a buy screen starts; handleActivityResult answers
	 * only this request code, and a non-null purchaseListener marks a purchase as pending.
	 */
	private int purchaseRequestCode;
	private OnIabPurchaseFinishedListener purchaseListener;

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inventory);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase purchase);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	public IabHelper(Context context, String base64PublicKey) {
		this.context = context.getApplicationContext();
		this.base64PublicKey = base64PublicKey;
	}

	/** Binds the billing service and reports whether it supports in-app items. */
	public void startSetup(final OnIabSetupFinishedListener listener) {
		// The setup listener is called from onServiceConnected, not from startSetup itself, unless
		// binding fails outright.
		ServiceConnection connection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder binder) {
				service = IInAppBillingService.Stub.asInterface(binder);
				// Starts as unavailable, so a null interface from asInterface is reported the same
				// way as an unsupported service.
				int response = RESPONSE_BILLING_UNAVAILABLE;
				if (service != null) {
					try {
						response = service.isBillingSupported(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP);
					} catch (RemoteException e) {
						response = RESPONSE_ERROR;
					}
				}
				// Any code other than OK, including RESPONSE_ERROR after a remote exception, gets
				// the not-supported message.
				listener.onIabSetupFinished(new IabResult(response, response == RESPONSE_OK
						? "Setup successful" : "In-app billing is not supported"));
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				// Later queries and purchases then report billing unavailable until the service
				// connects again.
				service = null;
			}
		};
		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		// An explicit package makes the bind intent resolve only to the billing app's service.
		intent.setPackage("com.android.vending");
		// bindService returns false when nothing can be bound; the listener is then called at
		// once, and onServiceConnected never runs.
		if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
			listener.onIabSetupFinished(new IabResult(RESPONSE_BILLING_UNAVAILABLE,
					"Billing service unavailable on device"));
		}
	}

	/** Reads the owned items on a worker thread and reports them on the main thread. */
	public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
		// Posts to the main looper, so the listener runs on the main thread whichever thread
		// called this method.
		final Handler mainHandler = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			@Override
			public void run() {
				final Inventory inventory = new Inventory();
				// The blocking service call runs off the main thread; inventory is filled in place
				// and is handed over even on failure, and in that case it is empty.
				final IabResult result = queryPurchases(inventory);
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						listener.onQueryInventoryFinished(result, inventory);
					}
				});
			}
		}).start();
	}

	private IabResult queryPurchases(Inventory inventory) {
		if (service == null) {
			return new IabResult(RESPONSE_BILLING_UNAVAILABLE, "Billing service not connected");
		}
		Bundle owned;
		try {
			owned = service.getPurchases(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP, null);
		} catch (RemoteException e) {
			return new IabResult(RESPONSE_ERROR, "Remote exception while refreshing inventory");
		}
		int response = getResponseCode(owned);
		if (response != RESPONSE_OK) {
			return new IabResult(response, "Error refreshing inventory");
		}
		ArrayList<String> dataList = owned.getStringArrayList(INAPP_PURCHASE_DATA_LIST);
		ArrayList<String> signatureList = owned.getStringArrayList(INAPP_DATA_SIGNATURE_LIST);
		// The two lists are paired by index, so a missing list or lists of different sizes reject
		// the whole reply rather than pairing data with the wrong signature.
		if (dataList == null || signatureList == null || dataList.size() != signatureList.size()) {
			return new IabResult(RESPONSE_ERROR, "Bad inventory response");
		}
		for (int i = 0; i < dataList.size(); i++) {
			// Entries that fail parsing or verification are left out and do not fail the refresh;
			// for example, three entries with one bad signature give an inventory of two.
			Purchase purchase = verifiedPurchase(dataList.get(i), signatureList.get(i));
			if (purchase != null) {
				inventory.addPurchase(purchase);
			}
		}
		return new IabResult(RESPONSE_OK, "Inventory refresh successful");
	}

	/** Asks the billing service for a buy intent and starts it; the result comes to handleActivityResult. */
	public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
			OnIabPurchaseFinishedListener listener, String extraData) {
		if (service == null) {
			listener.onIabPurchaseFinished(new IabResult(RESPONSE_BILLING_UNAVAILABLE,
					"Billing service not connected"), null);
			return;
		}
		try {
			Bundle buyIntentBundle = service.getBuyIntent(API_VERSION, context.getPackageName(), sku,
					ITEM_TYPE_INAPP, extraData);
			int response = getResponseCode(buyIntentBundle);
			// Checked for null because getParcelable can't be called on a missing bundle;
			// getResponseCode has already turned that case into RESPONSE_ERROR.
			PendingIntent pendingIntent = buyIntentBundle == null ? null
					: (PendingIntent) buyIntentBundle.getParcelable(BUY_INTENT);
			if (response != RESPONSE_OK || pendingIntent == null) {
				// An OK reply that carries no intent is reported as RESPONSE_ERROR, so a listener
				// never sees success with a null purchase.
				listener.onIabPurchaseFinished(new IabResult(response == RESPONSE_OK ? RESPONSE_ERROR : response,
						"Unable to buy item"), null);
				return;
			}
			// Stored before the intent starts so handleActivityResult can recognise the reply; a
			// second launch before the first returns replaces both, and the first listener is
			// never called.
			purchaseRequestCode = requestCode;
			purchaseListener = listener;
			activity.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
		} catch (RemoteException | IntentSender.SendIntentException e) {
			// Clears the pending state, so a later activity result with this request code is not
			// taken for a purchase.
			purchaseListener = null;
			listener.onIabPurchaseFinished(new IabResult(RESPONSE_ERROR, "Failed to start the purchase"), null);
		}
	}

	/**
	 * Handles the result of the purchase started by launchPurchaseFlow.
	 * @return true if the request code is that of the pending purchase, false for any other
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// Returning false lets the activity handle results of its other requests; the same happens
		// when a result arrives with no purchase pending.
		if (purchaseListener == null || requestCode != purchaseRequestCode) {
			return false;
		}
		OnIabPurchaseFinishedListener listener = purchaseListener;
		// Cleared before any listener call, so each purchase is reported once even if the result
		// is delivered again.
		purchaseListener = null;
		// Any result other than RESULT_OK, for example the user backing out, is reported as
		// cancelled whatever the extras hold.
		if (resultCode != Activity.RESULT_OK) {
			listener.onIabPurchaseFinished(new IabResult(RESPONSE_USER_CANCELED, "Purchase cancelled"), null);
			return true;
		}
		// A null intent gives RESPONSE_ERROR here, so data is non-null once past this check.
		int response = getResponseCode(data == null ? null : data.getExtras());
		if (response != RESPONSE_OK) {
			listener.onIabPurchaseFinished(new IabResult(response, "Problem purchasing item"), null);
			return true;
		}
		// A missing data or signature extra makes verifiedPurchase return null, which is reported
		// as a failed verification.
		Purchase purchase = verifiedPurchase(data.getStringExtra(INAPP_PURCHASE_DATA),
				data.getStringExtra(INAPP_DATA_SIGNATURE));
		if (purchase == null) {
			listener.onIabPurchaseFinished(new IabResult(RESPONSE_ERROR, "Purchase signature verification failed"), null);
		} else {
			listener.onIabPurchaseFinished(new IabResult(RESPONSE_OK, "Success"), purchase);
		}
		return true;
	}

	/** The response code in a reply of the billing service; a reply without one means OK. */
	private static int getResponseCode(Bundle bundle) {
		// A missing reply is an error, but a reply without the key counts as OK; a Long code of 7
		// becomes 7, while a code stored as a String gives RESPONSE_ERROR.
		if (bundle == null) {
			return RESPONSE_ERROR;
		}
		Object code = bundle.get(RESPONSE_CODE);
		if (code == null) {
			return RESPONSE_OK;
		}
		return code instanceof Number ? ((Number) code).intValue() : RESPONSE_ERROR;
	}

	/** The purchase, or null when its data is missing or malformed or its signature doesn't verify. */
	private Purchase verifiedPurchase(String purchaseData, String signature) {
		if (purchaseData == null || signature == null) {
			return null;
		}
		try {
			// The constructor parses the JSON and throws when productId is missing, so malformed
			// data is rejected before the signature check.
			Purchase purchase = new Purchase(purchaseData, signature);
			return verify(purchase) ? purchase : null;
		} catch (JSONException e) {
			return null;
		}
	}

	/** Checks the purchase's signature against the public key; a key that can't be decoded verifies nothing. */
	private boolean verify(Purchase purchase) {
		try {
			// The key is decoded on every call; invalid Base64 throws IllegalArgumentException and
			// a bad key spec throws a GeneralSecurityException, and both end in false.
			PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
					new X509EncodedKeySpec(Base64.decode(base64PublicKey, Base64.DEFAULT)));
			Signature verifier = Signature.getInstance("SHA1withRSA");
			verifier.initVerify(key);
			// The signature covers the exact JSON string as received, encoded as UTF-8, so the
			// unparsed original is checked and nothing rebuilt from the parsed object.
			verifier.update(purchase.originalJson.getBytes(StandardCharsets.UTF_8));
			return verifier.verify(Base64.decode(purchase.signature, Base64.DEFAULT));
		} catch (GeneralSecurityException | IllegalArgumentException e) {
			return false;
		}
	}
}
