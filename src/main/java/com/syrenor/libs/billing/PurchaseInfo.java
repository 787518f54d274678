/*
 * Holds one purchase's identifiers, subscription state, receipt, signature and price details, set
 * only by the constructors and read through getters. The three-argument constructor leaves the
 * field defaults: not a subscription, expire time 0, unit price -1 and quantity 1. The
 * five-argument constructor passes the same price and quantity defaults to the full constructor,
 * with null receipt, signature and currency. Equality and hashing use only sku, orderId and token,
 * so two instances that differ only in price, receipt or quantity compare equal.
 */
package com.syrenor.libs.billing;

/**
 * 购买商品信息
 */
public class PurchaseInfo {
    /**
     * SKU
     */
    private String sku;
    /**
     * 订单号
     */
    private String orderId;

    /**
     * 购买标识
     */
    private String token;

    /**
     * 是订阅还是一次性购买。
     */
    private boolean isSubscription;

    /**
     * 订阅过期时间
     */
    private long subscriptionExpireTime;

    /**
     * Receipt内容
     */
    private String receipt;

    /**
     * 电子签名
     */
    private String signature;

    /**
     * 单价（单位价格），以微单位为单位。
     */
    private long unitPriceMicros = -1;

    /**
     * 价格的货币代码。
     */
    private String currencyCode;

    /**
     * 数量
     */
    private int quantity = 1;

    public String getSku() {
        return sku;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getToken() {
        return token;
    }

    public boolean isSubscription() {
        return isSubscription;
    }

    public long getSubscriptionExpireTime() {
        return subscriptionExpireTime;
    }

    public String getReceipt() {
        return receipt;
    }

    public String getSignature() {
        return signature;
    }

    /**
     * 单价（单位价格）
     * @return 该物品的价格，以微单位为单位。
     */
    public long getUnitPriceMicros() {
        // Returns -1 when the object was built by either shorter constructor, since both leave or
        // pass that value.
        return unitPriceMicros;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }

    public PurchaseInfo(String sku, String orderId, String token) {
        this.sku = sku;
        this.orderId = orderId;
        this.token = token;
    }

    /**
     * 创建购买商品信息
     *
     * @param sku                    商品标识
     * @param orderId                订单号
     * @param token                  购买标识
     * @param isSubscription         是否订阅
     * @param subscriptionExpireTime 订阅过期时间
     */
    public PurchaseInfo(String sku, String orderId, String token, boolean isSubscription, long subscriptionExpireTime) {
        // Passes -1 and 1 so the price and quantity match the field defaults used by the
        // three-argument constructor.
        this(sku, orderId, token, isSubscription, subscriptionExpireTime, null, null, -1, null, 1);
    }

    /**
     * 创建购买商品信息
     *
     * @param sku                    商品标识
     * @param orderId                订单号
     * @param token                  购买标识
     * @param isSubscription         是否订阅
     * @param subscriptionExpireTime 订阅过期时间
     * @param receipt                Receipt内容
     * @param signature              电子签名
     * @param unitPriceMicros        单价（单位价格）
     * @param currencyCode           价格的货币代码。
     * @param quantity               数量，不大于0时按1计
     */
    public PurchaseInfo(String sku, String orderId, String token, boolean isSubscription, long subscriptionExpireTime, String receipt, String signature, long unitPriceMicros, String currencyCode, int quantity) {
        this.sku = sku;
        this.orderId = orderId;
        this.token = token;
        this.isSubscription = isSubscription;
        this.subscriptionExpireTime = subscriptionExpireTime;
        this.receipt = receipt;
        this.signature = signature;
        this.unitPriceMicros = unitPriceMicros;
        this.currencyCode = currencyCode;
        // Clamps non-positive counts, so quantity 0 or -3 is stored as 1 and getQuantity never
        // returns less than 1.
        this.quantity = quantity <= 0 ? 1 : quantity;
    }

    public int getQuantity() {
        return quantity;
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) return true;
        if (object == null || getClass() != object.getClass()) return false;

        PurchaseInfo that = (PurchaseInfo) object;

        // Null-safe comparison: two null skus count as equal, while a null and a non-null sku
        // differ; orderId is handled the same way.
        if (sku != null ? !sku.equals(that.sku) : that.sku != null) return false;
        if (orderId != null ? !orderId.equals(that.orderId) : that.orderId != null) return false;
        // The double negation yields true when the tokens are equal or both null.
        return !(token != null ? !token.equals(that.token) : that.token != null);

    }

    @Override
    public int hashCode() {
        // Mixes the same three fields that equals compares, with null as 0 and a multiplier of 31,
        // so equal objects always get equal hashes.
        int result = sku != null ? sku.hashCode() : 0;
        result = 31 * result + (orderId != null ? orderId.hashCode() : 0);
        result = 31 * result + (token != null ? token.hashCode() : 0);
        return result;
    }
}
