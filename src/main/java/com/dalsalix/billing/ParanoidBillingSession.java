/*
 * Holds one billing session's kind, its failure, the buy-item request inputs and the order,
 * purchase, signature and item results.
 */
package com.dalsalix.billing;

public class ParanoidBillingSession {
    public enum Type {
        BuyItem
    }

    public Type sessionType;
    public Exception exception;

    public String req_buyItem_memberID;
    public String req_buyItem_saleID;

    public String res_orderID;
    public String res_purchaseData;
    public String res_dataSignature;
    public String res_skuDetails;
}
