/*
 * Stand-in for the app store's in-app billing service (not the store's code): a store where
 * nothing is paid. Setup succeeds, the inventory holds only what a test recorded with
 * recordPurchase, and a purchase flow fails as unpaid (or as already owned once recorded). Its
 * answers come later on the main thread, as the store's do.
 */
package com.jalleza.gizmootlib.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;
import java.util.Set;

public class IabHelper {
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;

    private static final Set<String> purchasedSkus = new HashSet<>();
    private boolean disposed = false;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    public static class IabAsyncInProgressException extends Exception {
        public IabAsyncInProgressException(String message) {
            super(message);
        }
    }

    public IabHelper(Context context, String base64PublicKey) {
    }

    /** Only a test calls this: the store then holds a paid purchase of the SKU. */
    public static synchronized void recordPurchase(String sku) {
        purchasedSkus.add(sku);
    }

    static synchronized boolean purchased(String sku) {
        return purchasedSkus.contains(sku);
    }

    public void startSetup(OnIabSetupFinishedListener listener) {
        answer(() -> listener.onIabSetupFinished(new IabResult(0, "Setup successful")));
    }

    public void queryInventoryAsync(QueryInventoryFinishedListener listener) throws IabAsyncInProgressException {
        checkNotDisposed();
        answer(() -> listener.onQueryInventoryFinished(new IabResult(0, "Inventory refresh successful"), new Inventory()));
    }

    public void launchPurchaseFlow(Context context, String sku, int requestCode,
                                   OnIabPurchaseFinishedListener listener, String extraData) throws IabAsyncInProgressException {
        checkNotDisposed();
        IabResult result = purchased(sku)
                ? new IabResult(BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED, "Item already owned")
                : new IabResult(BILLING_RESPONSE_RESULT_USER_CANCELED, "Purchase not paid");
        answer(() -> listener.onIabPurchaseFinished(result, null));
    }

    public void dispose() throws IabAsyncInProgressException {
        disposed = true;
    }

    /** Answers later on the main thread, unless the helper was disposed meanwhile. */
    private void answer(Runnable callback) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (!disposed) {
                callback.run();
            }
        });
    }

    private void checkNotDisposed() throws IabAsyncInProgressException {
        if (disposed) {
            throw new IabAsyncInProgressException("Billing helper was disposed");
        }
    }
}
