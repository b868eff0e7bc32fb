/* Stand-in for Firebase, written from the app's calls: an instance token made once per install; messages delivered by a run. */
package com.google.firebase.messaging;

import java.util.Map;

/**
 * A push message: its sender, its data and, when body is not null, a notification part.
 */
public class RemoteMessage {
	private final String from;
	private final Map<String, String> data;
	private final Notification notification;

	/** Made by a run to hand a message to the messaging service. */
	public RemoteMessage(String from, Map<String, String> data, String body) {
		this.from = from;
		this.data = data;
		this.notification = body != null ? new Notification(body) : null;
	}

	public String getFrom() {
		return from;
	}

	public Map<String, String> getData() {
		return data;
	}

	public Notification getNotification() {
		return notification;
	}

	/** The notification part of a message. */
	public static class Notification {
		private final String body;

		Notification(String body) {
			this.body = body;
		}

		public String getBody() {
			return body;
		}
	}
}
