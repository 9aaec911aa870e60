/*
 * Keeps one ongoing, minimum-priority notification with id 1 that offers toggle buttons for the
 * shade and the redactor. It is shown only while the notification preference is on and both
 * filters are off. refreshNotification decides whether to post or cancel; when posting, it lazily
 * gets a single static builder from getOrCreateBuilder, which also creates the channel, then sets
 * the tap action and texts from the default-feature preference. BootReceiver calls
 * refreshNotification after boot or a package update, and re-creates the channel on a locale
 * change so its localized name and description follow the new language.
 */
package com.garrobex;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;

import com.garrobex.privacyfilter.PrivacyIntents;
import com.garrobex.privacyfilter.PrivacyService;
import com.garrobex.privacyfilter.R;
import com.garrobex.redactor.RedactorIntents;
import com.garrobex.redactor.RedactorService;

/**
 * Creates and displays a persistent notification in order to provide quick access to a toggle button
 */
public final class PersistentNotification
{
    /**
     * Built once per process and shared by every refresh; later calls reuse its two action buttons
     * and only replace title, text, style and content intent.
     */
    private static NotificationCompat.Builder builder;

    /**
     * Create a persistent notification channel
     *
     * @param context The context to open the notification builder
     */
    public static void createChannel(Context context)
    {
        // Channels exist only on Oreo and later; on older versions nothing is created and the
        // builder's minimum priority applies instead.
        if (Utilities.isOreoOrLater()) {
            CharSequence name = context.getString(R.string.channel_name_toggle);
            String description = context.getString(R.string.channel_description_toggle);
            // This id must match the one getOrCreateBuilder gives its builder, or on Oreo and
            // later the notification is posted to a channel that does not exist.
            NotificationChannel channel = new NotificationChannel("com.garrobex.toggle",
                    name, NotificationManager.IMPORTANCE_MIN);
            channel.setDescription(description);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
            }
        }
    }

    /**
     * Gets the notification builder if it exists, or creates a new one if not
     *
     * @param context The context to use when creating the notification builder
     * @return The persistent notification builder
     */
    private static NotificationCompat.Builder getOrCreateBuilder(Context context)
    {
        if (builder == null) {
            createChannel(context);
            // Ongoing means the user cannot swipe it away; secret visibility hides it on the lock
            // screen.
            builder = new NotificationCompat.Builder(context, "com.garrobex.toggle").setOngoing(true)
                    .setVisibility(NotificationCompat.VISIBILITY_SECRET).setPriority(NotificationCompat.PRIORITY_MIN);
            // Request code 0 keeps these button intents distinct from the request code 1 content
            // intents created in refreshNotification, so FLAG_CANCEL_CURRENT there does not cancel
            // these buttons.
            PendingIntent piShadeToggle = PendingIntent.getActivity(context, 0, PrivacyIntents.createToggleIntent(context,
                                                                                                                 "notification"),
                                                                    PendingIntent.FLAG_CANCEL_CURRENT);
            builder.addAction(R.drawable.ic_shade_on_24dp, context.getString(R.string.notification_shade_button), piShadeToggle);
            PendingIntent piRedactorToggle = PendingIntent.getActivity(context, 0, RedactorIntents.createToggleIntent(context),
                                                                       PendingIntent.FLAG_CANCEL_CURRENT);
            builder.addAction(R.drawable.ic_redactor_on_24dp, context.getString(R.string.notification_redactor_button), piRedactorToggle);
            builder.setSmallIcon(R.drawable.ic_shade_on_24dp);
        }

        return builder;
    }

    /**
     * Receiver that restores the notification after booting or being updated, and recreates the
     * channel when the locale changes.
     */
    public static class BootReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // After boot or an update of this package, visibility is recomputed from preferences
            // and filter state, so the notification reappears only if it should be shown.
            if (Intent.ACTION_BOOT_COMPLETED.equals(action) || Intent.ACTION_MY_PACKAGE_REPLACED.equals(action)) {
                refreshNotification(context);
            } else if (Intent.ACTION_LOCALE_CHANGED.equals(action)) {
                createChannel(context);
            }
        }
    }

    /**
     * Refresh the persistent notification, hiding it if it should not currently be visible
     *
     * @param context The context to use when creating the notification builder and when posting the notification
     */
    public static void refreshNotification(Context context)
    {
        // Static filter state is read directly; if either filter is on, the else branch below
        // cancels the notification.
        boolean isShadeEnabled = PrivacyService.isFilterOn();
        boolean isRedactorEnabled = RedactorService.isFilterOn();

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Falls back to the boolean resource default when the preference has never been saved.
        boolean showPersistentNotification = preferences.getBoolean("pref_privacy_filter_notification", context.getResources().getBoolean(R.bool.prefPrivacyFilterNotificationDefault));

        // Example: preference on, shade off, redactor on means the condition is false and
        // notification 1 is cancelled.
        if (showPersistentNotification && !isShadeEnabled && !isRedactorEnabled) {
            NotificationCompat.Builder builder = PersistentNotification.getOrCreateBuilder(context);
            // The preference is stored as a string and parsed: 0 makes a tap toggle the shade, 1
            // the redactor. Any other number matches no case and keeps whatever content intent and
            // texts the shared builder had from an earlier call; a non-numeric value throws
            // NumberFormatException.
            switch (Integer.parseInt(preferences.getString("pref_notification_default",
                                                           context.getResources().getString(R.string.prefNotificationDefault)))) {
                case 0:
                    PendingIntent piMain = PendingIntent.getActivity(context, 1, PrivacyIntents.createToggleIntent(context,
                                                                                                                  "notification"),
                                                                     PendingIntent.FLAG_CANCEL_CURRENT);
                    builder.setContentIntent(piMain);
                    if (Utilities.isNougatOrLater()) {
                        // The static field is the same object as the local builder returned above,
                        // so setting through either has the same effect.
                        PersistentNotification.builder.setContentTitle(context.getString(R.string.notification_title_off_shade));
                        PersistentNotification.builder.setContentText(context.getString(R.string.notification_subtext_off_shade));
                        PersistentNotification.builder.setStyle(new NotificationCompat.BigTextStyle().bigText(context.getString(R.string.notification_subtext_expanded)));
                    } else {
                        PersistentNotification.builder.setContentTitle(context.getString(R.string.notification_title_off_shade_pre_n_release));
                        PersistentNotification.builder.setContentText(context.getString(R.string.notification_subtext_off_shade_pre_n_release));
                        PersistentNotification.builder.setStyle(new NotificationCompat.BigTextStyle().bigText(context.getString(R.string.notification_subtext_expanded_pre_n_release)));
                    }
                    break;
                case 1:
                    PendingIntent piRedactor = PendingIntent.getActivity(context, 1, RedactorIntents.createToggleIntent(context),
                                                                         PendingIntent.FLAG_CANCEL_CURRENT);
                    builder.setContentIntent(piRedactor);
                    if (Utilities.isNougatOrLater()) {
                        PersistentNotification.builder.setContentTitle(context.getString(R.string.notification_title_off_redactor));
                        PersistentNotification.builder.setContentText(context.getString(R.string.notification_subtext_off_redactor));
                        PersistentNotification.builder.setStyle(new NotificationCompat.BigTextStyle().bigText(context.getString(R.string.notification_subtext_expanded)));
                    } else {
                        PersistentNotification.builder.setContentTitle(context.getString(R.string.notification_title_off_redactor_pre_n_release));
                        PersistentNotification.builder.setContentText(context.getString(R.string.notification_subtext_off_redactor_pre_n_release));
                        PersistentNotification.builder.setStyle(new NotificationCompat.BigTextStyle().bigText(context.getString(R.string.notification_subtext_expanded_pre_n_release)));
                    }
                    break;
            }

            // Rebuilt on every refresh so the posted notification carries the latest texts; notify
            // with id 1 replaces any notification already showing.
            Notification notification = builder.build();
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                notificationManager.notify(1, notification);
            }

        } else {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                // Cancelling id 1 when nothing is shown has no effect, so every hiding refresh can
                // call it unconditionally.
                notificationManager.cancel(1);
            }
        }
    }
}
