/*
 * Stand-in for the Google Play billing client's purchase (stubs/): its original JSON holds the
 * productId and developerPayload; its signature is a digest of that JSON, not Google's key.
 */
package com.dorvito.armedheroes.google.iap;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {
	private final String mSku;
	private final String mDeveloperPayload;
	private final String mOriginalJson;
	private final String mSignature;

	Purchase(String sku, String developerPayload) {
		mSku = sku;
		mDeveloperPayload = developerPayload;
		try {
			mOriginalJson = new JSONObject().put("productId", sku).put("developerPayload", developerPayload)
					.put("purchaseTime", System.currentTimeMillis()).toString();
			mSignature = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256")
					.digest(mOriginalJson.getBytes(StandardCharsets.UTF_8)));
		} catch (JSONException | NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	public String getSku() {
		return mSku;
	}

	public String getDeveloperPayload() {
		return mDeveloperPayload;
	}

	public String getOriginalJson() {
		return mOriginalJson;
	}

	public String getSignature() {
		return mSignature;
	}

	/** 0: purchased. */
	public int getPurchaseState() {
		return 0;
	}
}
