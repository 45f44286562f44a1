/*
 * Plain stand-in for Google Play Billing 3.0.x (not served to this build); see BillingClient.
 */
package com.android.billingclient.api;

public interface AcknowledgePurchaseResponseListener {
    void onAcknowledgePurchaseResponse(BillingResult billingResult);
}
