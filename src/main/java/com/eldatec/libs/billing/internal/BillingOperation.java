package com.eldatec.libs.billing.internal;

/** A billing operation queued until the one in progress finishes. */
public abstract class BillingOperation {
    private final String productId;

    protected BillingOperation(String productId) {
        this.productId = productId;
    }

    public String getProductId() {
        return productId;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + productId + "]";
    }
}
