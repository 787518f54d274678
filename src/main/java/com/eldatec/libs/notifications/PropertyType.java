/*
 * Kinds of view change a NotificationProperty carries, one per factory method.
 */
package com.eldatec.libs.notifications;

public enum PropertyType {
	SET_TEXT,
	SET_TEXT_COLOR,
	IMAGE_VIEW_RESOURCE,
	IMAGE_VIEW_URL
}
