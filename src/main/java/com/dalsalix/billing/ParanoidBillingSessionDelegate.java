/*
 * Callback interface that hands a ParanoidBillingSession back to its listener.
 */
package com.dalsalix.billing;

public interface ParanoidBillingSessionDelegate {
    void OnSessionResponse(ParanoidBillingSession sessionData);
}
