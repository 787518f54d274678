/*
 * Describes one change to apply to a view in a custom notification layout: a PropertyType, the
 * target view id and an untyped payload. The constructor is private, so the factories fix each
 * type's payload: a String for text and image URLs, an autoboxed Integer for text color and
 * drawable resource.
 */
package com.eldatec.libs.notifications;

import androidx.annotation.ColorInt;
import androidx.annotation.DrawableRes;
import androidx.annotation.IdRes;

public class NotificationProperty {

	private PropertyType type;
	private int viewId;
	private Object data;

	private NotificationProperty(PropertyType type, int viewId, Object data) {
		this.type = type;
		this.viewId = viewId;
		this.data = data;
	}

	public PropertyType getType() {
		return type;
	}

	public int getViewId() {
		return viewId;
	}

	/**
	 * The caller chooses T with no check; reading a textColor property as String fails with
	 * ClassCastException where the result is assigned.
	 */
	@SuppressWarnings("unchecked")
	public <T> T getData() {
		return (T) data;
	}

	public static NotificationProperty text(@IdRes int viewId, String value) {
		return new NotificationProperty(PropertyType.SET_TEXT, viewId, value);
	}

	public static NotificationProperty textColor(@IdRes int viewId, @ColorInt int value) {
		return new NotificationProperty(PropertyType.SET_TEXT_COLOR, viewId, value);
	}

	public static NotificationProperty imageViewResource(@IdRes int viewId, @DrawableRes int value) {
		return new NotificationProperty(PropertyType.IMAGE_VIEW_RESOURCE, viewId, value);
	}

	public static NotificationProperty imageViewUrl(@IdRes int viewId, String value) {
		return new NotificationProperty(PropertyType.IMAGE_VIEW_URL, viewId, value);
	}

}
