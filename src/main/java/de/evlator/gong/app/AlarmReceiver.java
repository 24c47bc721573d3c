/*
 * Receives alarm broadcasts that carry watch items as JSON strings, and posts one reminder
 * notification per item on the remembrance channel, each opening a detail screen through the
 * intent built by createDetailIntent. onReceive decodes the items, can attach a big picture loaded
 * from the item's picture file, and retries posting with fewer features when notify throws. IDs of
 * posted items go to WatchItemManager.clearAlertRememberType, and the watch items are refreshed
 * after every receive. prepareNotificationChannels creates the channel on API 26 and later, where
 * a notification is only shown if its channel exists.
 */
package de.evlator.gong.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import de.evlator.gong.base.R;
import de.evlator.gong.model.WatchItemNG;
import de.evlator.gong.model.broadcast.BroadcastNG;
import de.evlator.gong.model.session.WatchItemManager;
import de.evlator.graphics.BitmapCache;
import de.evlator.ui.util.GraphicUtils;
import de.evlator.util.Log;

import java.io.File;

public class AlarmReceiver extends BroadcastReceiver
{
    /**
     * The same ID is used by the notification builder and by channel creation, so the two must
     * stay equal.
     */
    public static final String REMEMBER_NOTIFICATION_CHANNEL = "remembrance";

    /**
     * Process-wide counter that goes up after each posted notification, so every reminder gets its
     * own ID and does not replace an earlier one; it starts at 1 again whenever the class is
     * loaded anew.
     */
    private static int NOTIFICATION_ID = 1;

    /**
     * Produces a URI with the app's package name as scheme, alarm as authority and the ID as path,
     * so ID 42 gives <package>://alarm/42.
     */
    public static Uri createDetailUri(Context context, long broadcastID)
    {
        return new Uri.Builder().scheme(context.getPackageName())
                                .authority("alarm")
                                .path(Long.toString(broadcastID))
                                .build();
    }

    /**
     * The action is the package name, then "." and the alarm_action_extension string if that is
     * non-empty, then ".action.ALARM_BROADCAST"; an empty extension gives
     * <package>.action.ALARM_BROADCAST.
     */
    public static Intent createDetailIntent(Context context, WatchItemNG item)
    {
        String actionExtension = context.getString(R.string.alarm_action_extension);
        StringBuilder sb = new StringBuilder(context.getPackageName());
        if (actionExtension != null && actionExtension.length() > 0) {
            sb.append(".").append(actionExtension);
        }
        sb.append(".action.ALARM_BROADCAST");

        Intent intent = new Intent(sb.toString());
        // Each item gets its own data URI, so intents for different items are not equal under
        // Intent.filterEquals, and their PendingIntents stay apart even though all use the same
        // request code.
        if (item != null) {
            intent = intent.setData(createDetailUri(context, item.getId()))
                           .putExtra("alarmBroadcastId", item.getId())
                           .putExtra("alarmBroadcastTime", item.getStartTime())
                           ;
        }
        else {
            // With no item, the data URI has no path and no ID or time extras are added.
            intent = intent.setData(new Uri.Builder().scheme(context.getPackageName())
                                                     .authority("alarm")
                                                     .build());
        }
        // setPackage limits resolution to this app; the _startedByAlarm extra lets the opened
        // screen tell that it came from a reminder.
        return intent .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
        		.putExtra("_startedByAlarm", true)
        		.setPackage(context.getPackageName())
                ;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        // Logged at error level so the call shows up in filtered logs.
        Log.e(this, ".onReceive(...) got called");

        try {
            // Each element is one watch item as a JSON array string; null elements stay null in
            // list and are skipped when posting.
            String items[] = intent.getStringArrayExtra("items");
            if (items == null || items.length == 0) {
                Log.e(this, ".onReceive(...) no items seen");
            }
            else {
                WatchItemNG list[] = new WatchItemNG[items.length];
                for (int i = 0; i < list.length; i++) {
                    if (items[i] != null) {
                        list[i] = WatchItemNG.fromJSONArrayNoThrow(items[i]);
                    }
                }
                // Only the first non-null item goes through the alert path that tries sound,
                // vibration and lights; after it this flag is false, and later items post with the
                // builder's defaults of 0.
                boolean showOnce = true;

                NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
                // Same size as list; a slot stays 0 when its item is null or its notification
                // could not be posted.
                long clearIds[] = new long[list.length];

                boolean useBigPicture = context.getResources().getBoolean(R.bool.useBigPictureNotification);
                boolean useLargerIcon = context.getResources().getBoolean(R.bool.useLargerIconForBigPictureNotification);

                for (int i = 0; i < list.length; i++) {
                    WatchItemNG item = list[i];
                    if (item != null) {
                        Intent contentIntent = createDetailIntent(context, item);

                        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, REMEMBER_NOTIFICATION_CHANNEL)
                            .setSmallIcon(R.drawable.ic_stat_notify)
                            .setTicker("Programm-Erinnerung")
                            .setOnlyAlertOnce(true)
                            .setColor(ContextCompat.getColor(context, R.color.notificationBackgroundColor))
                            .setContentIntent(PendingIntent.getActivity(context, -1, contentIntent, Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0))
                            .setContentTitle(item.getNameClean())
                            .setContentText(BroadcastNG.getNormalizedTimeString(item.getStartTime())
                                    + " Uhr - " + item.getChannelNameClean())
                            .setCategory(NotificationCompat.CATEGORY_ALARM)
                            .setAutoCancel(true)
                            .setDefaults(0)
                            ;

                        // Gives one attempt for a plain notification and two once a big picture
                        // style is attached, so a failing post can be retried once without the
                        // style.
                        int attemptsLeft = 1;
                        Bitmap picture = null;
                        if (useBigPicture && Build.VERSION.SDK_INT >= 16) {
                            //
                            // BigPicture Style only supported from Jelly Bean
                            //
                            try {
                                File file = WatchItemManager.getBigPictureFileFromWatchItem(item.getId());
                                if (file != null) {
                                    BitmapCache cache = AbstractApplication.getBitmapCache(context);
                                    // A missing cache, file or drawable leaves picture null, and
                                    // then no style is set.
                                    Drawable drawable = cache == null ? null : cache.acquire(null, file, -1, -1, 0);
                                    picture = drawable == null ? null : GraphicUtils.createBitmapFromDrawable(drawable);

                                    if (picture != null) {
                                        NotificationCompat.BigPictureStyle style = new NotificationCompat.BigPictureStyle()
                                            .bigPicture(picture)
                                            .setSummaryText(BroadcastNG.getNormalizedTimeString(item.getStartTime()) + " Uhr - " + item.getChannelNameClean());

                                        // Reuses picture for the large icon; a failure here only
                                        // loses that icon and keeps the big picture style.
                                        if (useLargerIcon) {
                                            try {
                                                drawable = ContextCompat.getDrawable(context, R.drawable.ic_stat_notify_big_picture);
                                                picture = GraphicUtils.createBitmapFromDrawableForBigPictureIcon(context, drawable);
                                                if (picture != null) {
                                                    style.bigLargeIcon(picture);
                                                }
                                            }
                                            catch (Throwable t) {
                                                t.printStackTrace();
                                            }
                                        }

                                        mBuilder.setStyle(style);
                                        attemptsLeft = 2;
                                    }
                                }
                            }
                            catch (Throwable t) {
                                t.printStackTrace();
                                attemptsLeft = 1;
                            }
                        }

                        // Later items: on success record the ID and advance the counter; on
                        // failure drop the style and retry while attempts remain.
                        if (!showOnce) {
                            while (attemptsLeft > 0) {
                                try {
                                    notificationManager.notify(NOTIFICATION_ID, mBuilder.build());
                                    clearIds[i] = item.getId();
                                    NOTIFICATION_ID++;
                                    break;
                                }
                                catch (Throwable t) {
                                    Log.e(this, t);
                                    mBuilder.setStyle(null);
                                    attemptsLeft--;
                                }
                            }
                        }
                        else {
                            // First item: below API 26 defaults starts at -1, which sets every
                            // default bit; from 26 on it is 0, because the channel sets sound,
                            // vibration and lights. Each failure clears lights, then vibration,
                            // then sound, retrying each time. Once none of those bits is left, a
                            // failure drops the style, uses up an attempt and restarts the outer
                            // loop, which resets defaults. Below API 26 with a style, that gives
                            // at most eight posting attempts.
                            second_try:
                            while (attemptsLeft > 0) {
                                int defaults = -1;
                                if (Build.VERSION.SDK_INT >= 26) {
                                    defaults = 0;
                                }

                                third_try:
                                while (true) {
                                    try {
                                        notificationManager.notify(NOTIFICATION_ID, mBuilder.setDefaults(defaults).build());
                                        clearIds[i] = item.getId();
                                        NOTIFICATION_ID++;
                                        break;
                                    }
                                    catch (Throwable t) {
                                        Log.e(this, t);
                                        // True from the first failure on API 26+, where defaults
                                        // is already 0, so there only the style fallback applies.
                                        if ((defaults & (Notification.DEFAULT_LIGHTS | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_SOUND)) == 0) {
                                            // already tried without custom settings
                                            mBuilder.setStyle(null);
                                            attemptsLeft--;
                                            continue second_try;
                                        }
                                        if ((defaults & Notification.DEFAULT_LIGHTS) != 0) {
                                            defaults &= ~Notification.DEFAULT_LIGHTS;
                                            continue third_try;
                                        }
                                        if ((defaults & Notification.DEFAULT_VIBRATE) != 0) {
                                            defaults &= ~Notification.DEFAULT_VIBRATE;
                                            continue third_try;
                                        }
                                        // No continue is needed here, because the enclosing
                                        // while(true) retries anyway.
                                        if ((defaults & Notification.DEFAULT_SOUND) != 0) {
                                            defaults &= ~Notification.DEFAULT_SOUND;
                                        }
                                    }
                                }
                                // Reached only after a successful notify leaves the inner loop.
                                break;
                            }
                            // Set after the first non-null item whether or not it was posted.
                            showOnce = false;
                        }
                    }
                }
                Log.e(this, ".onReceive(...) - " + clearIds.length);
                // All slots are passed, including the zeros of items that were not posted.
                WatchItemManager.clearAlertRememberType(context, clearIds);
            }
        }
        catch (Throwable t) {
            Log.e(this, t);
        }
        finally {
            // Runs even when no items came or an exception was thrown, so the watch items are
            // always refreshed.
            WatchItemManager.refreshWatchItems(context);
        }
    }

    /**
     * Only enables lights when lightColor's alpha byte is non-zero: opaque 0xFFFF0000 turns red
     * lights on, while 0x00FF0000 leaves them off. The channel has high importance, vibration and
     * public lock screen visibility; creating it again with the same ID does not make a second
     * channel.
     */
    public static void prepareNotificationChannels(@NonNull Context context,
                                                   @ColorInt int lightColor)
    {
        if (Build.VERSION.SDK_INT < 26) {
            //
            // only supported from api level 26 onwards
            //
            return;
        }

        try {
            //
            // create remember notification channel
            //
            NotificationManager notificationManager = (NotificationManager)
                        context.getSystemService(Context.NOTIFICATION_SERVICE);

            // getSystemService can return null, in which case no channel is created.
            if (notificationManager == null) {
                return;
            }

            NotificationChannel channel = new NotificationChannel(AlarmReceiver.REMEMBER_NOTIFICATION_CHANNEL,
                                                                  "Erinnerungen",
                                                                  NotificationManager.IMPORTANCE_HIGH);
            if ((lightColor & 0xff000000) != 0) {
                channel.enableLights(true);
                channel.setLightColor(lightColor);
            }
            channel.enableVibration(true);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

            notificationManager.createNotificationChannel(channel);
        }
        catch (Throwable t) {
            //
            // failure is no disaster
            //
            t.printStackTrace();
        }
    }
}
