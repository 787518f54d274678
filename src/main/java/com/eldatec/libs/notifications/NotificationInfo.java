/*
 * Holds everything needed to show one notification and is set up through chained with-methods that
 * change and return the same instance. It moves between components as Gson JSON stored in an
 * intent extra under TAG, and fromIntent and fromBundle read it back. Transient fields such as the
 * delays and random texts are left out of that JSON, so they matter only before serialization.
 * prepareForDisplay must run before display: it assigns the id from NotificationState, fills
 * defaults and picks a random text. Equality uses the id alone, and the extras map holds free-form
 * values read through typed getters with defaults.
 */
package com.eldatec.libs.notifications;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.ColorInt;
import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;

import com.google.gson.Gson;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Model class to hold the notification information.
 */
public class NotificationInfo implements Serializable {

    private static final Gson GSON = new Gson();
    public static final String TAG = "com.eldatec.libs.notifications.extra.notification_info";

    /**
     * Zero until prepareForDisplay assigns it; the display service uses it as both the
     * notification id and the PendingIntent request code.
     */
    private int id;
    private String code;
    /**
     * Zero means unset; hasRequiredElements rejects an info without a small icon.
     */
    private int smallIcon;
    private int largeIcon;
    private int priority = NotificationCompat.PRIORITY_DEFAULT;
    private int visibility = NotificationCompat.VISIBILITY_PRIVATE;
    private boolean autoCancel = true;
    private String group;
    /**
     * Boxed so null can mean "no local picture"; the display service checks it before
     * bigPictureUrl.
     */
    private Integer bigPicture;
    private String bigPictureUrl;
    /**
     * Null keeps the system colour; boxed so that any ARGB value, including 0, can be set.
     */
    private Integer colorArgb;
    private String title;
    private String bigPictureTitle;
    private String text;
    private String ticker;
    private String bigPictureText;
    private boolean targetMain = true;
    private String targetActivity;
    /**
     * Gson skips transient fields, so a copy read back by fromJson starts with the empty list from
     * this initializer and isTimestamped() returns false.
     */
    private transient List<Long> delayInMillis = new ArrayList<>();
    private Long schedule;
    /**
     * Transient, so it is used only by prepareForDisplay on the instance that has not yet been
     * serialized.
     */
    private transient String[] randomTexts;
    private CustomNotification customNotification;
    private boolean remote;
    /**
     * Null until withExtra or withExtras. After a Gson round trip, JSON numbers in this map come
     * back as Double, which is why the numeric getters accept any Number.
     */
    private Map<String, Object> extras;

    public int getId() {
        return id;
    }

    void setId(int id) {
        this.id = id;
    }

    public String getCode() {
        return code;
    }

    public NotificationInfo withCode(String code) {
        this.code = code;
        return this;
    }

    public int getSmallIcon() {
        return smallIcon;
    }

    public NotificationInfo withSmallIcon(@DrawableRes int smallIcon) {
        this.smallIcon = smallIcon;
        return this;
    }

    public int getLargeIcon() {
        return largeIcon;
    }

    public NotificationInfo withLargeIcon(@DrawableRes int largeIcon) {
        this.largeIcon = largeIcon;
        return this;
    }

    public int getPriority() {
        return priority;
    }

    public NotificationInfo withPriority(int priority) {
        // Clamps into the NotificationCompat range −2 to 2, so withPriority(5) stores PRIORITY_MAX
        // and withPriority(−7) stores PRIORITY_MIN.
        this.priority = Math.min(NotificationCompat.PRIORITY_MAX, Math.max(NotificationCompat.PRIORITY_MIN, priority));
        return this;
    }

    public int getVisibility() {
        return visibility;
    }

    public NotificationInfo withVisibility(int visibility) {
        // Clamps into −1 (secret) to 1 (public), so withVisibility(3) stores VISIBILITY_PUBLIC.
        this.visibility = Math.min(NotificationCompat.VISIBILITY_PUBLIC, Math.max(NotificationCompat.VISIBILITY_SECRET, visibility));
        return this;
    }

    public boolean isAutoCancel() {
        return autoCancel;
    }

    public NotificationInfo withAutoCancel(boolean autoCancel) {
        this.autoCancel = autoCancel;
        return this;
    }

    public boolean isTargetMain() {
        return targetMain;
    }

    public NotificationInfo withTargetMain(boolean targetMain) {
        this.targetMain = targetMain;
        return this;
    }

    public Integer getBigPicture() {
        return bigPicture;
    }

    public NotificationInfo withBigPicture(@DrawableRes Integer bigPicture) {
        this.bigPicture = bigPicture;
        return this;
    }

    public String getBigPictureUrl() {
        return bigPictureUrl;
    }

    public NotificationInfo withBigPictureUrl(String bigPictureUrl) {
        this.bigPictureUrl = bigPictureUrl;
        return this;
    }

    public Integer getColorArgb() {
        return colorArgb;
    }

    public NotificationInfo withColorArgb(@ColorInt Integer colorArgb) {
        this.colorArgb = colorArgb;
        return this;
    }

    public String getTitle() {
        return title;
    }

    public NotificationInfo withTitle(String title) {
        this.title = title;
        return this;
    }

    public String getBigPictureTitle() {
        return bigPictureTitle;
    }

    public NotificationInfo withBigPictureTitle(String bigPictureTitle) {
        this.bigPictureTitle = bigPictureTitle;
        return this;
    }

    public String getText() {
        return text;
    }

    public NotificationInfo withText(String text) {
        this.text = text;
        return this;
    }

    public String getTicker() {
        return ticker;
    }

    public NotificationInfo withTicker(String ticker) {
        this.ticker = ticker;
        return this;
    }

    public String getBigPictureText() {
        return bigPictureText;
    }

    public NotificationInfo withBigPictureText(String bigPictureText) {
        this.bigPictureText = bigPictureText;
        return this;
    }

    public String getTargetActivity() {
        return targetActivity;
    }

    public NotificationInfo withTargetActivity(Class<? extends Activity> targetActivity) {
        // Stores the class name rather than the Class so it survives JSON, and clears targetMain
        // so the named activity is used instead of the main one; the argument must be non-null.
        this.targetActivity = targetActivity.getName();
        this.targetMain = false;
        return this;
    }

    public String getGroup() {
        return group;
    }

    public NotificationInfo withGroup(String group) {
        this.group = group;
        return this;
    }

    public List<Long> getDelayInMillis() {
        return delayInMillis;
    }

    public CustomNotification getCustomNotification() {
        return customNotification;
    }

    /**
     * Each delay setter replaces the list rather than appending, so withDelayInSeconds(30, 90)
     * leaves [30000, 90000].
     */
    public NotificationInfo withDelayInMillis(long... delayInMillis) {
        this.delayInMillis.clear();
        for (long delay : delayInMillis)
            this.delayInMillis.add(delay);
        return this;
    }

    public NotificationInfo withDelayInSeconds(long... delayInSeconds) {
        this.delayInMillis.clear();
        for (long delay : delayInSeconds)
            this.delayInMillis.add(TimeUnit.SECONDS.toMillis(delay));
        return this;
    }

    public NotificationInfo withDelayInHours(long... delayInHours) {
        this.delayInMillis.clear();
        for (long delay : delayInHours)
            this.delayInMillis.add(TimeUnit.HOURS.toMillis(delay));
        return this;
    }

    public NotificationInfo withDelayInDays(int... delayInDays) {
        this.delayInMillis.clear();
        // Each int day count is widened to long before conversion, so 2 becomes 172800000 ms.
        for (long delay : delayInDays)
            this.delayInMillis.add(TimeUnit.DAYS.toMillis(delay));
        return this;
    }

    public String[] getRandomTexts() {
        return randomTexts;
    }

    public NotificationInfo withRandomTexts(String[] randomTexts) {
        this.randomTexts = randomTexts;
        return this;
    }

    public void prepareForDisplay(NotificationState state) {
        // The id is assigned first so the state saved below reflects it. Defaults fill only unset
        // fields, while a random text always overrides any explicit text.
        setId(state.getNextId());

        if (smallIcon == 0 && state.getConfig().getDefaultIcon() != null)
            withSmallIcon(state.getConfig().getDefaultIcon());
        if (title == null && state.getConfig().getDefaultTitle() != null)
            withTitle(state.getConfig().getDefaultTitle());

        // Set random text (if required)
        if (randomTexts != null && randomTexts.length > 0)
            withText(randomTexts[(int) (Math.random() * randomTexts.length)]);

        // Persist id
        state.save();
    }

    public boolean isRemote() {
        return remote;
    }

    public NotificationInfo withRemote(boolean remote) {
        this.remote = remote;
        return this;
    }

    public Map<String, Object> getExtras() {
        return extras;
    }

    /**
     * Checks if the extra value exists
     */
    public boolean hasExtra(String key) {
        return extras != null && extras.containsKey(key);
    }

    /**
     * Every typed getter returns the default when the map is null, the key is missing or the value
     * has another type. A stored "5" string gives the default from the int variant, and a Double
     * 3.9 gives int 3 because Number values are truncated.
     */
    public boolean getExtra(String key, boolean defaultValue) {
        if (extras == null)
            return defaultValue;
        Object value = extras.get(key);
        return value instanceof Boolean ? (boolean) value : defaultValue;
    }

    public int getExtra(String key, int defaultValue) {
        if (extras == null)
            return defaultValue;
        Object value = extras.get(key);
        return value instanceof Number ? ((Number) value).intValue() : defaultValue;
    }

    public long getExtra(String key, long defaultValue) {
        if (extras == null)
            return defaultValue;
        Object value = extras.get(key);
        return value instanceof Number ? ((Number) value).longValue() : defaultValue;
    }

    public float getExtra(String key, float defaultValue) {
        if (extras == null)
            return defaultValue;
        Object value = extras.get(key);
        return value instanceof Number ? ((Number) value).floatValue() : defaultValue;
    }

    public double getExtra(String key, double defaultValue) {
        if (extras == null)
            return defaultValue;
        Object value = extras.get(key);
        return value instanceof Number ? ((Number) value).doubleValue() : defaultValue;
    }

    public String getExtra(String key, String defaultValue) {
        if (extras == null)
            return defaultValue;
        Object value = extras.get(key);
        return value instanceof String ? ((String) value) : defaultValue;
    }

    public Object getExtra(String key, Object defaultValue) {
        if (extras == null)
            return defaultValue;
        Object value = extras.get(key);
        // Unlike the typed variants, any non-null value is returned as is; a key mapped to null
        // yields the default.
        return value != null ? value : defaultValue;
    }

    public NotificationInfo withExtras(Map<String, Object> extras) {
        // Keeps the caller's map itself, so later withExtra calls write into that map.
        this.extras = extras;
        return this;
    }

    public NotificationInfo withExtra(String key, Object value) {
        if (extras == null)
            extras = new HashMap<>();
        extras.put(key, value);
        return this;
    }

    public NotificationInfo withCustomNotification(@NonNull CustomNotification customNotification) {
        this.customNotification = customNotification;
        return this;
    }

    ///////////////////////////////////////////////////////////////////////////
    // Non receiver methods
    ///////////////////////////////////////////////////////////////////////////

    public boolean isTimestamped() {
        // True when at least one delay is set, which only an instance that has not been serialized
        // can have.
        return !delayInMillis.isEmpty();
    }

    Long getSchedule() {
        return schedule;
    }

    void setSchedule(Long schedule) {
        this.schedule = schedule;
    }

    /**
     * A small icon is always required. The default layout also needs non-empty title and text,
     * while a custom layout decides for itself.
     */
    public boolean hasRequiredElements() {
        if (smallIcon == 0)
            return false;
        if (customNotification == null)
            return !TextUtils.isEmpty(title) && !TextUtils.isEmpty(text);

        return customNotification.hasRequiredElements();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        final NotificationInfo that = (NotificationInfo) o;
        // Only the id is compared, so two infos that have not been prepared (both id 0) count as
        // equal.
        return id == that.id;
    }

    @Override
    public int hashCode() {
        return id;
    }

    @Override
    public String toString() {
        return String.format(Locale.US, "NotificationInfo[id=%d]", id);
    }

    public String toJson() {
        return GSON.toJson(this);
    }

    public static NotificationInfo fromJson(String json) {
        // Returns null for a null or empty string instead of handing it to Gson.
        return TextUtils.isEmpty(json) ? null : GSON.fromJson(json, NotificationInfo.class);
    }

    ///////////////////////////////////////////////////////////////////////////
    // Statics
    ///////////////////////////////////////////////////////////////////////////

    public static NotificationInfo fromBundle(Bundle bundle) {
        return bundle == null ? null : fromJson(bundle.getString(TAG));
    }

    public static NotificationInfo fromIntent(Intent data) {
        // Each step passes null through: a null intent, missing extras, or an absent TAG string
        // all end in null.
        return data == null ? null : fromBundle(data.getExtras());
    }
}
