/*
 * A stand-in billing service that answers unpaid: in-app billing is supported, nothing is owned,
 * and a purchase never completes (every buy request is refused as cancelled by the user).
 */
package com.android.vending.billing;

import android.os.Bundle;

import java.util.ArrayList;

public class UnpaidBillingService extends IInAppBillingService.Stub {
	private static final int RESPONSE_OK = 0;
	private static final int RESPONSE_USER_CANCELED = 1;

	@Override
	public int isBillingSupported(int apiVersion, String packageName, String type) {
		return RESPONSE_OK;
	}

	@Override
	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
			String developerPayload) {
		Bundle reply = new Bundle();
		reply.putInt("RESPONSE_CODE", RESPONSE_USER_CANCELED);
		return reply;
	}

	@Override
	public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		Bundle reply = new Bundle();
		reply.putInt("RESPONSE_CODE", RESPONSE_OK);
		reply.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>());
		reply.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
		reply.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>());
		return reply;
	}
}
