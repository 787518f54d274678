/*
 * Adds no state or behaviour to BillingOperation. Instances differ only by class, which toString
 * shows.
 */
package com.eldatec.libs.billing.internal;

public class ConsumeOperation extends BillingOperation {
    public ConsumeOperation(String productId) {
        super(productId);
    }
}
