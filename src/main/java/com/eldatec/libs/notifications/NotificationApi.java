/*
 * Posts JSON bodies to the push server. registerTokenSync blocks the calling thread and returns
 * whether the server answered 2xx. sendPushAsync posts on a new thread and only logs failures.
 * Both build a body and hand it to post, which writes it as UTF-8 JSON to server() plus a path.
 */
package com.eldatec.libs.notifications;

import android.content.Context;

import com.eldatec.libs.core.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;

/**
 * Talks to the push server: token registration and push requests.
 * The server address is the system property "eldatec.push.server".
 */
class NotificationApi {

	private static String server() {
		// The property is read on every request, so a value set later applies to the next call.
		// The default applies while the property is unset.
		return System.getProperty("eldatec.push.server", "https://push.example");
	}

	static boolean registerTokenSync(String token, String userId, List<String> optOuts, String appName,
	                                 Context context, boolean debug) {
		try {
			JSONObject body = new JSONObject();
			body.put("token", token);
			body.put("user_id", userId);
			body.put("opt_outs", new JSONArray(optOuts));
			body.put("app_name", appName);
			body.put("package", context.getPackageName());
			body.put("debug", debug);
			// Any exception while building or sending, including network errors, is logged and
			// returned as false.
			return post("/register", body);
		} catch (Exception e) {
			Logger.warn(NotificationApi.class, "Registration failed", e);
			return false;
		}
	}

	static void sendPushAsync(final String toUserId, final String message, final Map<String, String> data,
	                          final String appName, Context context, final boolean debug) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					JSONObject body = new JSONObject();
					body.put("to", toUserId);
					body.put("message", message);
					// The data is optional: without it an empty object is sent.
					body.put("data", data == null ? new JSONObject() : new JSONObject(data));
					body.put("app_name", appName);
					body.put("debug", debug);
					post("/push", body);
				} catch (Exception e) {
					Logger.warn(NotificationApi.class, "Push failed", e);
				}
			}
		}).start();
	}

	private static boolean post(String path, JSONObject body) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(server() + path).openConnection();
		connection.setRequestMethod("POST");
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-Type", "application/json");
		try (OutputStream out = connection.getOutputStream()) {
			out.write(body.toString().getBytes("UTF-8"));
		}
		// Waits for the server's reply. Example: 201 or 204 return true, while 404 or 500 return
		// false.
		int code = connection.getResponseCode();
		connection.disconnect();
		return code >= 200 && code < 300;
	}
}
