package com.jalleza.gizmootlib;

/* ************************************************************************ */
interface GizmootInAppBillingDelegate {

    /**
     * Contract for the in-app billing manager of the hide-ads purchase.
     */
    boolean havePurchasedHideAds();

    void purchaseHideAds();

    void release();
}
/* END PUBLIC INTERFACE */
