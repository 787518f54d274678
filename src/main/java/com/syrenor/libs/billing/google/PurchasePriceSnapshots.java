/*
 * Keeps per-SKU price snapshots in SharedPreferences as "micros;currency;checkoutTime;purchaseKey"
 * strings. startCheckout stores an unbound snapshot when a checkout begins, and associate later
 * binds it to a purchase identified by a hex SHA-256 of its token, writing it under both the sku
 * and "sku:key". The bound copy lets the same purchase resolve again after a newer checkout
 * overwrites the sku entry. cancel, cancelUnassociated and forgetAssociated replace or delete
 * entries, and every method that reads then writes is synchronized on the instance.
 */
package com.syrenor.libs.billing.google;

import android.content.SharedPreferences;

import com.syrenor.libs.core.Logger;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.TimeUnit;

final class PurchasePriceSnapshots {
    /**
     * A purchase at checkout plus 90 minutes is accepted; one at plus 3 hours, or before the
     * checkout, is rejected.
     */
    private static final long CHECKOUT_MATCH_WINDOW_MILLIS = TimeUnit.HOURS.toMillis(2);
    private final SharedPreferences preferences;

    PurchasePriceSnapshots(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    synchronized Price startCheckout(String sku, long priceMicros, String currency, long checkoutTime) {
        // Rejects a negative price or any currency that is not exactly three uppercase letters, so
        // "usd" returns null without writing; otherwise it overwrites whatever snapshot the sku
        // had, bound or not.
        if (priceMicros < 0 || currency == null || !currency.matches("[A-Z]{3}")) return null;
        Price price = new Price(priceMicros, currency, checkoutTime, "");
        write(sku, price);
        return price;
    }

    synchronized Price associate(String sku, long purchaseTime, String purchaseToken) {
        if (purchaseToken == null || purchaseToken.isEmpty() || purchaseTime <= 0) return null;
        String purchaseKey = purchaseKey(purchaseToken);
        // The key is empty only when SHA-256 is unavailable, and then nothing is bound.
        if (purchaseKey.isEmpty()) return null;
        // Checking the bound entry first makes repeat calls for the same token return the same
        // snapshot even after a newer checkout replaced the sku entry.
        Price alreadyAssociated = read(boundKey(sku, purchaseKey));
        if (alreadyAssociated != null) return alreadyAssociated;
        Price checkout = read(sku);
        if (checkout == null) return null;
        // A sku snapshot already bound to another purchase is not reused for this one.
        if (!checkout.purchaseKey.isEmpty()) {
            return checkout.purchaseKey.equals(purchaseKey) ? checkout : null;
        }
        // With checkoutTime 5000, purchaseTime 7205000 is exactly the window and passes, while
        // 7205001 is rejected.
        if (purchaseTime < checkout.checkoutTime || purchaseTime - checkout.checkoutTime > CHECKOUT_MATCH_WINDOW_MILLIS) return null;
        Price associated = new Price(checkout.unitMicros, checkout.currency, checkout.checkoutTime, purchaseKey);
        String serialized = serialize(associated);
        // Both keys go in one commit; a failed commit is only logged and the bound price is still
        // returned.
        if (!preferences.edit().putString(sku, serialized).putString(boundKey(sku, purchaseKey), serialized).commit()) {
            Logger.warn(this, "无法持久化 Google Play 支付价格快照");
        }
        return associated;
    }

    /**
     * Removes the bound entry, and the sku entry only if it still points to the same purchase, so
     * a newer checkout survives; this uses asynchronous apply, unlike write.
     */
    synchronized void forgetAssociated(String sku, Price associated) {
        if (associated == null || associated.purchaseKey.isEmpty()) return;
        SharedPreferences.Editor editor = preferences.edit().remove(boundKey(sku, associated.purchaseKey));
        Price current = read(sku);
        if (current != null && current.purchaseKey.equals(associated.purchaseKey)) editor.remove(sku);
        editor.apply();
    }

    /**
     * Replaces only the unbound snapshot with the expected checkoutTime, so a bound or newer
     * checkout is left alone; a null replacement deletes the entry.
     */
    synchronized void cancel(String sku, Price expectedCurrent, Price replacement) {
        Price current = read(sku);
        if (expectedCurrent != null && current != null
                && current.checkoutTime == expectedCurrent.checkoutTime
                && current.purchaseKey.isEmpty()) {
            write(sku, replacement);
        }
    }

    synchronized void cancelUnassociated(String sku) {
        Price current = read(sku);
        if (current != null && current.purchaseKey.isEmpty()) write(sku, null);
    }

    synchronized Price read(String sku) {
        String value = preferences.getString(sku, null);
        if (value == null) return null;
        // Limit -1 keeps trailing empty fields, so the unbound "990000;USD;5000;" still splits
        // into four parts with an empty key.
        String[] parts = value.split(";", -1);
        if (parts.length != 4) return null;
        try {
            return new Price(Long.parseLong(parts[0]), parts[1], Long.parseLong(parts[2]), parts[3]);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private void write(String sku, Price price) {
        SharedPreferences.Editor editor = preferences.edit();
        if (price == null) editor.remove(sku);
        else editor.putString(sku, serialize(price));
        if (!editor.commit()) Logger.warn(this, "无法持久化 Google Play 支付价格快照");
    }

    private static String serialize(Price price) {
        return price.unitMicros + ";" + price.currency + ";" + price.checkoutTime + ";" + price.purchaseKey;
    }

    private static String boundKey(String sku, String purchaseKey) { return sku + ":" + purchaseKey; }

    // Hex-encoded SHA-256 of the purchase token, so the raw token is never stored
    private static String purchaseKey(String token) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(token.getBytes(Charset.forName("UTF-8")));
            StringBuilder value = new StringBuilder(digest.length * 2);
            for (byte current : digest) {
                // Masking before shifting avoids sign extension of negative bytes; each byte
                // becomes two lowercase hex digits, high nibble first, e.g. 0x3C gives "3c".
                value.append(Character.forDigit((current & 0xF0) >>> 4, 16));
                value.append(Character.forDigit(current & 0x0F, 16));
            }
            return value.toString();
        } catch (NoSuchAlgorithmException e) {
            return "";
        }
    }

    static final class Price {
        final long unitMicros;
        final String currency;
        final long checkoutTime;
        final String purchaseKey;

        Price(long unitMicros, String currency, long checkoutTime, String purchaseKey) {
            this.unitMicros = unitMicros;
            this.currency = currency;
            this.checkoutTime = checkoutTime;
            this.purchaseKey = purchaseKey;
        }
    }
}
