package com.samsung.android.sdk.iap.lib.helper;

import android.content.Context;

import com.samsung.android.sdk.iap.lib.listener.OnPaymentListener;
import com.samsung.android.sdk.iap.lib.vo.ErrorVo;
import com.samsung.android.sdk.iap.lib.vo.PurchaseVo;

import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for Samsung IAP's helper. startPayment answers unpaid (an ErrorVo with a non-zero
 * code) unless a test's own call to pay(itemId) came first; then it reports a purchase.
 */
public class SamsungIapHelper {
    public static final int PAYMENT_CANCELED = 1;

    private static SamsungIapHelper instance;
    private final Set<String> paid = new HashSet<String>();
    private int purchaseCount;

    public static synchronized SamsungIapHelper getInstance(Context context, int mode) {
        if (instance == null)
            instance = new SamsungIapHelper();
        return instance;
    }

    /** The test's own call: the next payment for itemId succeeds. */
    public synchronized void pay(String itemId) {
        paid.add(itemId);
    }

    public boolean startPayment(String itemId, boolean showSuccessDialog, OnPaymentListener listener) {
        PurchaseVo purchase = null;
        synchronized (this) {
            if (paid.remove(itemId))
                purchase = new PurchaseVo(itemId, "stand-in-" + System.currentTimeMillis() + "-" + ++purchaseCount);
        }
        if (purchase == null)
            listener.onPayment(new ErrorVo(PAYMENT_CANCELED, "Payment canceled"), null);
        else
            listener.onPayment(new ErrorVo(0, ""), purchase);
        return true;
    }
}
