package android.support.v4.a;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.support.v4.app.NotificationCompat;

/**
 * Stand-in for the support library's NotificationCompat under the obfuscated name the code was built
 * against (no registry serves it). Each member hands on to support-compat's NotificationCompat.
 */
public class e {

    /**
     * The notification builder (NotificationCompat.Builder).
     */
    public static class c {
        private final NotificationCompat.Builder builder;

        public c(Context context) {
            builder = new NotificationCompat.Builder(context);
        }

        public c(Context context, String channelId) {
            builder = new NotificationCompat.Builder(context, channelId);
        }

        /** setOngoing */
        public c a(boolean ongoing) {
            builder.setOngoing(ongoing);
            return this;
        }

        /** setSmallIcon */
        public c a(int icon) {
            builder.setSmallIcon(icon);
            return this;
        }

        /** setContentTitle */
        public c a(CharSequence title) {
            builder.setContentTitle(title);
            return this;
        }

        /** setContentText */
        public c b(CharSequence text) {
            builder.setContentText(text);
            return this;
        }

        /** setContentIntent */
        public c a(PendingIntent intent) {
            builder.setContentIntent(intent);
            return this;
        }

        /** addAction */
        public c a(int icon, CharSequence title, PendingIntent intent) {
            builder.addAction(icon, title, intent);
            return this;
        }

        /** setStyle */
        public c a(b style) {
            builder.setStyle(style.style);
            return this;
        }

        /** setPriority */
        public c b(int priority) {
            builder.setPriority(priority);
            return this;
        }

        /** setVisibility */
        public c c(int visibility) {
            builder.setVisibility(visibility);
            return this;
        }

        /** build */
        public Notification a() {
            return builder.build();
        }
    }

    /**
     * The big text style (NotificationCompat.BigTextStyle).
     */
    public static class b {
        final NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();

        /** bigText */
        public b a(CharSequence text) {
            style.bigText(text);
            return this;
        }
    }
}
