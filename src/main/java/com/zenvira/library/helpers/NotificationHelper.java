/*
 * Gives callers one notification-building interface backed either by the support library's
 * NotificationCompat.Builder or by the framework Notification.Builder with a MediaStyle attached.
 * The constructor picks the backing builder once from supportsMetaData, and getBuilder hands out
 * that same instance, so every setter call accumulates into one notification until build() is
 * called. The media-only calls, session token and compact-view actions, take effect only on the
 * media-style path and are ignored on the compat path. Both paths skip a null large icon and a
 * zero small-icon resource, leaving whatever was set before.
 */
package com.zenvira.library.helpers;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.session.MediaSession;
import android.os.Bundle;
import android.support.v4.media.session.MediaSessionCompat;

import androidx.core.app.NotificationCompat;

public class NotificationHelper {
	/**
	 * Common setter surface so callers fill a notification without knowing which builder backs it;
	 * each call changes the underlying builder in place.
	 */
	public interface BuilderInterface {
		void addAction(int icon, String title, PendingIntent intent);

		void addExtras(Bundle extras);

		Notification build();

		void setCategory(String category);

		void setContentInfo(String contentInfo);

		void setContentIntent(PendingIntent intent);

		void setContentText(String text);

		void setContentTitle(String title);

		void setDeleteIntent(PendingIntent deleteIntent);

		void setLargeIcon(Bitmap icon);

		void setOngoing(boolean ongoing);

		void setPriority(int pri);

		void setSessionToken(MediaSessionCompat.Token token);

		void setShowActionsInCompactView(int... actions);

		void setSmallIcon(int icon);

		void setSubText(String text);

		void setVisibility(int visibility);

		void setWhen(long when);
	}

	/**
	 * Non-static inner class, so it is created only through an enclosing NotificationHelper, as
	 * the constructor does.
	 */
	private class CompatBuilder implements BuilderInterface {
		private NotificationCompat.Builder mBuilder;

		public CompatBuilder(Context ctx) {
			mBuilder = new NotificationCompat.Builder(ctx);
		}

		/**
		 * Ignored because this builder has no media style attached to carry a session token.
		 */
		@Override
		public void setSessionToken(MediaSessionCompat.Token token) {
			// NO OP
		}

		/**
		 * Ignored for the same reason: compact-view action indices belong to a media style this
		 * builder does not have.
		 */
		@Override
		public void setShowActionsInCompactView(int... actions) {
			// NO OP
		}

		@Override
		public void addAction(int icon, String title, PendingIntent intent) {
			mBuilder.addAction(icon, title, intent);
		}

		@Override
		public void addExtras(Bundle extras) {
			mBuilder.addExtras(extras);
		}

		@Override
		public Notification build() {
			return mBuilder.build();
		}

		@Override
		public void setCategory(String category) {
			mBuilder.setCategory(category);
		}

		@Override
		public void setContentInfo(String contentInfo) {
			mBuilder.setContentInfo(contentInfo);
		}

		@Override
		public void setContentIntent(PendingIntent intent) {
			mBuilder.setContentIntent(intent);
		}

		@Override
		public void setContentText(String text) {
			mBuilder.setContentText(text);
		}

		@Override
		public void setContentTitle(String title) {
			mBuilder.setContentTitle(title);
		}

		@Override
		public void setDeleteIntent(PendingIntent deleteIntent) {
			mBuilder.setDeleteIntent(deleteIntent);
		}

		@Override
		public void setLargeIcon(Bitmap icon) {
			if (icon != null) {
				mBuilder.setLargeIcon(icon);
			}
		}

		@Override
		public void setOngoing(boolean ongoing) {
			mBuilder.setOngoing(ongoing);
		}

		@Override
		public void setPriority(int pri) {
			mBuilder.setPriority(pri);
		}

		@Override
		public void setSmallIcon(int icon) {
			// A resource id of 0 means no resource, so the call is skipped and any small icon set
			// earlier stays.
			if (icon != 0) {
				mBuilder.setSmallIcon(icon);
			}
		}

		@Override
		public void setSubText(String text) {
			mBuilder.setSubText(text);
		}

		@Override
		public void setVisibility(int visibility) {
			mBuilder.setVisibility(visibility);
		}

		@Override
		public void setWhen(long when) {
			mBuilder.setWhen(when);
		}
	}

	/**
	 * Requires API 21 because Notification.MediaStyle and the framework session token exist only
	 * from that level; callers select this path by passing supportsMetaData true.
	 */
	@TargetApi(21)
	private class MediaStyleBuilder implements BuilderInterface {
		private Notification.Builder mBuilder;
		private Notification.MediaStyle mMediaStyle;

		public MediaStyleBuilder(Context ctx) {
			mBuilder = new Notification.Builder(ctx);
			mMediaStyle = new Notification.MediaStyle();
			// The style is attached once here and kept in mMediaStyle, so later setSessionToken
			// and setShowActionsInCompactView calls change the same style the builder renders.
			mBuilder.setStyle(mMediaStyle);
		}

		@Override
		public void addAction(int icon, String title, PendingIntent intent) {
			mBuilder.addAction(icon, title, intent);
		}

		@Override
		public void addExtras(Bundle extras) {
			mBuilder.addExtras(extras);
		}

		@Override
		public Notification build() {
			return mBuilder.build();
		}

		@Override
		public void setCategory(String category) {
			mBuilder.setCategory(category);
		}

		@Override
		public void setContentInfo(String contentInfo) {
			mBuilder.setContentInfo(contentInfo);
		}

		@Override
		public void setContentIntent(PendingIntent intent) {
			mBuilder.setContentIntent(intent);
		}

		@Override
		public void setContentText(String text) {
			mBuilder.setContentText(text);
		}

		@Override
		public void setContentTitle(String title) {
			mBuilder.setContentTitle(title);
		}

		@Override
		public void setDeleteIntent(PendingIntent deleteIntent) {
			mBuilder.setDeleteIntent(deleteIntent);
		}

		@Override
		public void setLargeIcon(Bitmap icon) {
			if (icon != null) {
				mBuilder.setLargeIcon(icon);
			}
		}

		@Override
		public void setOngoing(boolean ongoing) {
			mBuilder.setOngoing(ongoing);
		}

		@Override
		public void setPriority(int pri) {
			mBuilder.setPriority(pri);
		}

		@Override
		public void setSessionToken(MediaSessionCompat.Token token) {
			if (token == null) return;
			// Unwraps the compat token into the framework MediaSession.Token that MediaStyle
			// needs; getToken returns Object, hence the cast.
			MediaSession.Token t = (MediaSession.Token)token.getToken();
			mMediaStyle.setMediaSession(t);
		}

		@Override
		public void setShowActionsInCompactView(int... actions) {
			// Indices refer to actions in the order addAction was called, e.g. 0 and 2 show the
			// first and third added actions in the collapsed view.
			mMediaStyle.setShowActionsInCompactView(actions);
		}

		@Override
		public void setSmallIcon(int icon) {
			if (icon != 0) {
				mBuilder.setSmallIcon(icon);
			}
		}

		@Override
		public void setSubText(String text) {
			mBuilder.setSubText(text);
		}

		@Override
		public void setVisibility(int visibility) {
			mBuilder.setVisibility(visibility);
		}

		@Override
		public void setWhen(long when) {
			mBuilder.setWhen(when);
		}
	}

	/**
	 * Assigned once in the constructor and never replaced, so getBuilder always returns the same
	 * builder.
	 */
	private BuilderInterface mBuilder;

	/**
	 * true selects the media-style builder, false the compat builder.
	 */
	public NotificationHelper(Context ctx, boolean supportsMetaData) {
		if (supportsMetaData) {
			mBuilder = new MediaStyleBuilder(ctx);
		} else {
			mBuilder = new CompatBuilder(ctx);
		}
	}

	public NotificationHelper.BuilderInterface getBuilder() {
		return mBuilder;
	}
}
