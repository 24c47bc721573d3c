/*
 * Keeps the watch list of broadcasts in static, process-wide state, stores it in a private
 * SharedPreferences file and schedules one wake-up alarm for the earliest reminder. Two structures
 * hold the list: a sorted array of WatchItemNG and a map from item id to reminder minutes.
 * sanitize keeps their ids matched, so deleting a map entry and then calling save also removes the
 * item from the array. The first call to initialize loads both structures from preferences,
 * upgrading older stored layouts on the way, and hooks refreshWatchItems to the shared session
 * observable. Most setters change the structures under the class lock, call save and then
 * notifyChanged. That notification re-runs refreshWatchItems to drop broadcasts from past days and
 * move the alarm, and registered WatchItemObserver wrappers hear it too.
 */
package de.evlator.gong.model.session;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.DataSetObserver;
import android.os.Build;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import android.text.format.DateUtils;

import de.evlator.app.AlarmManagerCompat;
import de.evlator.gong.app.AlarmReceiver;
import de.evlator.gong.app.WatchItemService;
import de.evlator.gong.base.R;
import de.evlator.gong.model.AbstractItemUpdate;
import de.evlator.gong.model.Channel;
import de.evlator.gong.model.ModificationResult;
import de.evlator.gong.model.RememberType;
import de.evlator.gong.model.WatchItemNG;
import de.evlator.gong.model.broadcast.BroadcastFactoryNG;
import de.evlator.gong.model.broadcast.BroadcastNG;
import de.evlator.gong.model.broadcast.SubBroadcastNG;
import de.evlator.io.FileManager;
import de.evlator.util.Helper;
import de.evlator.util.Log;
import de.evlator.util.LongSparseArray;
import de.evlator.util.LongSparseIntArray;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WatchItemManager
{
    /**
     * Read from the resource useAlarmClockForRememberNotification during the first load and passed
     * to every AlarmManagerCompat.newInstance call; it keeps false if that read throws.
     */
    private static boolean USE_ALARM_CLOCK            = false;

    private static final String  WATCHLIST_PREFERENCES      = "watchlist";

    /**
     * Layout version that getWatchListPreferences upgrades older stored layouts to, one step at a
     * time.
     */
    private static final int     WATCHLIST_VERSION_CURRENT  = 4;

    private static final String  WATCHLIST_VERSION          = "version";
    private static final String  WATCHLIST_ITEMS            = "items";
    /**
     * Key of a flat JSON array of id and minutes pairs, for example [42,15,7,30] for item 42 with
     * 15 minutes and item 7 with 30.
     */
    private static final String  WATCHLIST_TIMES            = "times";
    private static final String  WATCHLIST_ALARM_ENABLED    = "alarmsEnabled";

    /**
     * Id to reminder minutes for each remembered item. has, hasAlert and the mutators consult it,
     * and sanitize trims sWatchItems to its keys. It is changed in place, while sWatchItems is
     * swapped for new arrays.
     */
    private static final LongSparseIntArray sWatchItemTimes = new LongSparseIntArray();

    private static boolean sNeedLoad = true;       // true if storage need to get loaded by next refresh watch items
    private static boolean sNeedHook = true;       // true if watch item changings need to get hooked at next refresh watch items

    /**
     * Kept sorted by WatchItemNG's natural order. Most writers replace the reference with a new
     * array rather than changing elements, which is what lets getWatchItems return it without
     * locking.
     */
    private static WatchItemNG[]     sWatchItems = WatchItemNG.EMPTY;
    /**
     * Whether reminders may fire; refreshWatchItems registers an alarm only while this is true.
     */
    private static boolean           sAlarmEnabled;

    /**
     * Reminder time in seconds of the alarm currently registered, 0 when there is none;
     * refreshWatchItems compares it with the newly chosen time to skip a re-registration.
     */
    private static int               sRegisteredForRemoteTime;
    /**
     * Arrays.hashCode of the serialized items put into the registered alarm; together with the
     * time, it tells whether the pending alarm already carries the same content.
     */
    private static int               sRegisteredWhat;

    /**
     * Opens the watch list preferences and upgrades older layouts first. A stored version falls
     * through each later case, so version 1 runs all three conversions in order, and each
     * conversion writes its own version number. Editor.apply updates the in-memory preferences at
     * once, so each conversion reads what the one before it wrote. A missing version counts as 1.
     * A version not handled here, such as 0 or 5, clears the file and stamps the current version.
     */
    private static SharedPreferences getWatchListPreferences(Context ctx)
    {
        final SharedPreferences result = ctx.getSharedPreferences(WATCHLIST_PREFERENCES, Context.MODE_PRIVATE);
        switch (result.getInt(WATCHLIST_VERSION, 1))
        {
        case 1:
            convertV1ToV2(ctx, result);
            // kein break;
        case 2:
            convertV2ToV3(ctx, result);
            // kein break;
        case 3:
            convertV3ToV4(ctx, result);
            // kein break;
        case WATCHLIST_VERSION_CURRENT:
            return result;
        default:
            result.edit().clear().putInt(WATCHLIST_VERSION, WATCHLIST_VERSION_CURRENT).apply();
            return result;
        }
    }

    /**
     * Moves reminders kept per registered user into the watch list file. Names come from the
     * "registered" array inside the JSON string under "global", and each name opens the
     * preferences "user_" plus that name. For every parsed item and every user whose preferences
     * map the item id to minutes that remember, the item is kept and the minutes are written with
     * the id as key. With several such users, the one iterated last sets the minutes.
     */
    private static void convertV1ToV2(Context ctx, SharedPreferences preferences)
    {
        final boolean alarmsEnabled = preferences.getBoolean(WATCHLIST_ALARM_ENABLED, false);
        // Editor.clear is applied before the puts when the editor commits, so the file ends up
        // holding only what this method writes. The reads below still see the old values, because
        // nothing is committed until the final apply.
        final SharedPreferences.Editor editor = preferences.edit().clear();

        LongSparseArray<WatchItemNG> items = null;

        JSONObject obj;
        JSONArray arr;

        // ... nur fuer registrierte Nutzer gibt es eine Merkliste
        try
        {
            obj = new JSONObject(preferences.getString("global", "{}"));
            arr = obj.optJSONArray("registered");

            Map<String, SharedPreferences> users = null;

            if (arr != null && arr.length() > 0)
            {
                for (int i = 0, last = arr.length(); i < last; i++)
                {
                    String user = arr.optString(i);
                    // The name is trimmed and must not be empty. The lowercase form is used only
                    // for this length test, so the map key and the preference name keep the
                    // trimmed spelling. A name that occurs twice opens its preferences once.
                    if (user != null && (user = user.trim()).toLowerCase(Locale.GERMAN).length() > 0 && (users == null || !users.containsKey(user)))
                    {
                        if (users == null)
                        {
                            users = new HashMap<>();
                        }
                        users.put(user, ctx.getSharedPreferences("user_" + user, Context.MODE_PRIVATE));
                    }
                }
            }

            if (users != null)
            {
                arr = obj.optJSONArray(WATCHLIST_ITEMS);
                if (arr != null && arr.length() > 0)
                {
                    for (int i = 0, last = arr.length(); i < last; i++)
                    {
                        if ((obj = arr.optJSONObject(i)) != null)
                        {
                            final WatchItemNG item = WatchItemNG.fromObjectNoThrow(obj, true);
                            if (item != null)
                            {
                                for (final Map.Entry<String, SharedPreferences> entry: users.entrySet())
                                {
                                    final RememberType rememberType;
                                    // The key for an item's minutes is its id in decimal, so item
                                    // 42 is stored under "42".
                                    if (entry.getValue().contains(Long.toString(item.getId())))
                                    {
                                        rememberType = RememberType.valueByMinutes(entry.getValue().getInt(Long.toString(item.getId()), -1), RememberType.DontRemember);
                                    }
                                    else
                                    {
                                        rememberType = RememberType.DontRemember;
                                    }
                                    // Only items whose minutes resolve to a type that remembers
                                    // are kept; a user without an entry counts as DontRemember.
                                    if (rememberType.remember())
                                    {
                                        if (items == null)
                                        {
                                            items = new LongSparseArray<>();
                                        }
                                        items.put(item.getId(), item);
                                        editor.putInt(Long.toString(item.getId()), rememberType.minutes());
                                    }
                                }
                            }
                        }
                    }
                }
                // The user preferences are cleared even when no item was kept, so the per-user
                // data is gone after this upgrade whenever at least one user was registered.
                for (final SharedPreferences usrPreferences: users.values())
                {
                    usrPreferences.edit().clear().apply();
                }
                users.clear();
            }
        }
        catch (JSONException e)
        {
            // A parse error in the global JSON ends the user transfer early; items collected up to
            // that point are still written below.
            Log.e(WatchItemManager.class, e);
        }

        // falls neu eingefuegte gemerkte Eintraege gefunden wurden
        if (items != null && items.size() > 0)
        {
            // Items are stored as JSON objects in this layout; an item whose serialization throws
            // is left out.
            arr = new JSONArray();

            for (int i = 0, last = items.size(); i < last; i++)
            {
                try
                {
                    arr.put(items.valueAt(i).toJSONObject());
                }
                catch (JSONException e)
                {
                    Log.e(WatchItemManager.class, e);
                }
            }

            if (arr.length() > 0)
            {
                editor.putString(WATCHLIST_ITEMS, arr.toString());
            }
        }

        // Merken, ob Erinnerungen (an gemerkte Sendungen) aktiviert waren
        if (alarmsEnabled)
        {
            editor.putBoolean(WATCHLIST_ALARM_ENABLED, true);
        }

        editor.putInt(WATCHLIST_VERSION, 2).apply();
    }

    /**
     * Turns the v2 layout into the v3 layout. In v2, items are JSON objects and there is one int
     * entry per item id. In v3, items are JSON arrays under the same key, and all minutes sit in
     * one flat id and minutes array under "times". Items that fail to parse are dropped together
     * with their minutes, and the per-id keys vanish because the editor clears the file.
     */
    private static void convertV2ToV3(Context ctx, SharedPreferences preferences)
    {
        final LongSparseIntArray watchItemTimes = new LongSparseIntArray();

        // watch item liste
        WatchItemNG[] watchItems;
        JSONArray arr;
        JSONObject obj;

        try
        {
            arr = new JSONArray(preferences.getString(WATCHLIST_ITEMS, "[]"));
        }
        catch (JSONException e)
        {
            Log.e(WatchItemManager.class, e);
            arr = null;
        }

        if (arr != null && arr.length() > 0)
        {
            // need to load list first
            watchItems = new WatchItemNG[arr.length()];
            int n = 0;
            for (int i = 0; i < watchItems.length; i++)
            {
                // Parsed items are packed towards the front, and n counts the kept ones. A failed
                // parse at index i leaves slot n to be overwritten by the next success: objects 0
                // and 2 parsing with 1 failing ends with n = 2, and the array is trimmed to two.
                if ((obj = arr.optJSONObject(i)) != null && (watchItems[n] = WatchItemNG.fromObjectNoThrow(obj)) != null)
                {
                    final long itemId = watchItems[n].getId();
                    final String itemIdStr = Long.toString(itemId);
                    if (preferences.contains(itemIdStr))
                    {
                        // Minutes are carried over only for items that parsed; for example, key
                        // "42" holding 15 gives the pair 42→15.
                        watchItemTimes.put(itemId, preferences.getInt(itemIdStr, -1));
                    }
                    n++;
                }
            }

            if (n == 0)
            {
                watchItems = WatchItemNG.EMPTY;
            }
            // Trims the array to the n parsed items.
            if (n != watchItems.length)
            {
                final WatchItemNG[] temp = new WatchItemNG[n];
                System.arraycopy(watchItems, 0, temp, 0, n);
                watchItems = temp;
            }
        }
        else
        {
            watchItems = WatchItemNG.EMPTY;
        }

        final boolean alarmsEnabled = preferences.getBoolean(WATCHLIST_ALARM_ENABLED, false);
        // Opening the same name again yields the same preferences file; clear plus the puts below
        // replace its content when apply runs.
        final SharedPreferences.Editor editor = ctx.getSharedPreferences(WATCHLIST_PREFERENCES, Context.MODE_PRIVATE).edit().clear();

        arr = new JSONArray();

        for (final WatchItemNG item: watchItems)
        {
            arr.put(item.toJSONArray());
        }

        if (arr.length() > 0)
        {
            editor.putString(WATCHLIST_ITEMS, arr.toString());

            // falls watch item times enthalten, gleich neuen array-string raus erzeugen
            arr = new JSONArray();
        }

        // watch item times liste
        for (int i = 0, last = watchItemTimes.size(); i < last; i++)
        {
            // Pairs are appended flat, key then value: {42→15, 7→30} gives [42,15,7,30], in the
            // order the map yields its keys.
            arr.put(watchItemTimes.keyAt(i)).put(watchItemTimes.valueAt(i));
        }

        if (arr.length() > 0)
        {
            editor.putString(WATCHLIST_TIMES, arr.toString());
        }

        // The alarm flag is written even when it is false.
        editor.putBoolean(WATCHLIST_ALARM_ENABLED, alarmsEnabled);
        editor.putInt(WATCHLIST_VERSION, 3).apply();
    }

    /**
     * Reparses the items array with fromArrayNoThrow and writes back only the items that parse,
     * leaving the times and the alarm flag as they are. If nothing parses, the items key is
     * removed entirely.
     */
    private static void convertV3ToV4(Context ctx, SharedPreferences preferences)
    {
        // watch item liste
        WatchItemNG[] watchItems;
        JSONArray cont;
        JSONArray arr;

        try
        {
            cont = new JSONArray(preferences.getString(WATCHLIST_ITEMS, "[]"));
        }
        catch (JSONException e)
        {
            Log.e(WatchItemManager.class, e);
            cont = null;
        }

        if (cont != null && cont.length() > 0)
        {
            // need to load list first
            watchItems = new WatchItemNG[cont.length()];
            int n = 0;
            for (int i = 0; i < watchItems.length; i++)
            {
                // The same packing as in the v2 conversion: n counts parsed items, and failed
                // slots are overwritten by later successes.
                if ((arr = cont.optJSONArray(i)) != null && (watchItems[n] = WatchItemNG.fromArrayNoThrow(arr)) != null)
                {
                    n++;
                }
            }

            if (n == 0)
            {
                watchItems = WatchItemNG.EMPTY;
            }
            if (n != watchItems.length)
            {
                final WatchItemNG[] temp = new WatchItemNG[n];
                System.arraycopy(watchItems, 0, temp, 0, n);
                watchItems = temp;
            }
        }
        else
        {
            watchItems = WatchItemNG.EMPTY;
        }

        final SharedPreferences.Editor editor = ctx.getSharedPreferences(WATCHLIST_PREFERENCES, Context.MODE_PRIVATE).edit().remove(WATCHLIST_ITEMS);

        arr = new JSONArray();

        for (final WatchItemNG item: watchItems)
        {
            arr.put(item.toJSONArray());
        }

        if (arr.length() > 0)
        {
            editor.putString(WATCHLIST_ITEMS, arr.toString());
        }

        editor.putInt(WATCHLIST_VERSION, 4).apply();
    }

    /**
     * Walks the loaded list once to forget broadcasts from earlier days and to pick the earliest
     * future reminder, then brings the registered alarm in line with that choice. It calls
     * initialize with refresh false, since initialize itself calls this method after a first load.
     * Deleting the minutes alone is enough to drop an item, because save runs sanitize. The
     * notifyChanged that follows re-enters this method through the hooked observer, and that pass
     * finds nothing left to drop.
     */
    public static synchronized void refreshWatchItems(@NonNull Context ctx)
    {
        // wurden watch items schon geladen
        initialize(ctx, false);
        if (ctx.getApplicationContext() != null)
        {
            ctx = ctx.getApplicationContext();
        }

        // watch items analysieren und Alarm auf naechsten Alarm setzen
        final WatchItemNG[] watchItems = sWatchItems;
        final LongSparseIntArray itemTimes = sWatchItemTimes;
        WatchItemNG item;

        int   what  = 0;
        final int nextTime, currTime, currDate;
        boolean change = false;

        // aktuelle Zeit und Remote-Tag, in dem sich diese Zeit befindet
        nextTime = currTime = (int) (System.currentTimeMillis() / DateUtils.SECOND_IN_MILLIS);
        // currDate is the start of the remote day containing now, as alignRemoteDay computes it.
        // An item counts as over only when it ended before that value.
        currDate = BroadcastFactoryNG.alignRemoteDay(nextTime);

        // letzte Alarmzeit gemerkt
        final boolean alarmEnabled = sAlarmEnabled;
        LongSparseArray<WatchItemNG> alarmItems = null;
        int                          alarmTime  = -1;
        int                          watchTime;

        // vorweg analysieren
        for (int i = 0, N = watchItems.length; i < N; i++)
        {
            item = watchItems[i];

            // falls Sendung bereits zu Ende gesendet, aus Liste entfernen
            if (item.getEndTime() < currDate)
            {
                // Only the minutes are deleted here; the item leaves sWatchItems when save runs
                // sanitize below. Items that have started but are not over stay as they are and
                // plan no alarm.
                itemTimes.delete(item.getId());
                change = true;
            }
            // in die Zukunft schauen, falls Erinnerung aktiviert auf der Zeitachse
            else if (item.getStartTime() >= currTime)
            {
                final RememberType rememberType = RememberType.valueByMinutes(itemTimes.get(item.getId(), -2), RememberType.DontRemember);
                // fruehesten naechsten Alarm ermitteln
                if (rememberType.remember() && rememberType.alert() && (watchTime = item.getStartTime() - rememberType.minutes() * 60) > currTime &&
                        (alarmTime >= watchTime || alarmItems == null))
                {
                    // A strictly earlier time empties the set, while an equal time joins it.
                    // Example: A at 9100, then B at 9100 gives {A, B}; then C at 8000 clears them
                    // and leaves {C} at 8000.
                    if (alarmTime != watchTime && alarmItems != null)
                    {
                        alarmItems.clear();
                    }
                    if (alarmItems == null)
                    {
                        alarmItems = new LongSparseArray<>();
                    }
                    alarmItems.put(item.getId(), item);
                    alarmTime = watchTime;
                }
            }
        }

        // ggf. gespeicherte watch items updaten
        if (change)
        {
            // Writes items and times, letting sanitize drop the items whose minutes were deleted
            // above.
            save(ctx, false, true, true);
            AbstractSession.sUserWatchItemsObservable.notifyChanged();
        }

        // naechsten Alarm ggf. neu setzen
        if (alarmTime > currTime && alarmItems != null && alarmItems.size() > 0 && alarmEnabled)
        {
            String[]                         items;

            // for each watch item as string
            items = new String[alarmItems.size()];
            for (int i = 0, last = alarmItems.size(); i < last; i++)
            {
                // Each item travels in the intent extra "items" as its JSON array string.
                items[i] = alarmItems.valueAt(i).toJSONArray().toString();
            }

            // and generate what code of items array to avoid duplicated alarms without changing watch items
            what = Arrays.hashCode(items);

            // falls bisher noch kein geplanter Alarm, nun aber einer
            if (sRegisteredForRemoteTime != alarmTime || sRegisteredWhat != what)
            {
                final Intent alarmIntent = new Intent(ctx, AlarmReceiver.class);
                AlarmManagerCompat.IAlarmManagerCompat alarmManager = null;

                // falls ein geplanter Alarm, diesen abbrechen
                if (sRegisteredForRemoteTime > 0)
                {
                    // PendingIntents are matched by their intent's component and request code 0,
                    // not by extras, so this lookup reaches the alarm registered earlier with
                    // items attached.
                    final PendingIntent pendingIntent = PendingIntent.getBroadcast(ctx, 0, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                    if (pendingIntent != null)
                    {
                        alarmManager = AlarmManagerCompat.newInstance(ctx, USE_ALARM_CLOCK);
                        try
                        {
                            // A failing cancel is only logged, and the registration is still
                            // cleared, so the code below registers anew.
                            alarmManager.cancel(pendingIntent);
                        } catch (Throwable e)
                        {
                            Log.e(WatchItemManager.class, e);
                        }
                    }

                    sRegisteredForRemoteTime = 0;
                }

                alarmIntent.putExtra("items", items);
                // FLAG_CANCEL_CURRENT drops any earlier PendingIntent with the same identity, so
                // the new items extra is the one delivered.
                final PendingIntent    pendingIntent       = PendingIntent.getBroadcast(ctx, 0, alarmIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                final PendingIntent    pendingIntentDetail = PendingIntent.getActivity(ctx, -1, AlarmReceiver.createDetailIntent(ctx, null), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

                if (pendingIntent != null)
                {
                    if (alarmManager == null)
                    {
                        alarmManager = AlarmManagerCompat.newInstance(ctx, USE_ALARM_CLOCK);
                    }

                    // Because nextTime equals currTime, this is alarmTime in milliseconds, for
                    // example 9100 s → 9100000 ms. The long constant makes the product a long.
                    final long triggerAt = (nextTime + (alarmTime - currTime)) * DateUtils.SECOND_IN_MILLIS;

                    try
                    {
                        alarmManager.set(AlarmManager.RTC_WAKEUP, triggerAt, pendingIntent, pendingIntentDetail);
                        // The static fields record the alarm only after set returns. If set
                        // throws, they keep their values, and a later refresh, finding a different
                        // time or hash, tries again.
                        sRegisteredForRemoteTime = alarmTime;
                        sRegisteredWhat = what;
                    }
                    catch (Throwable e)
                    {
                        Log.e(WatchItemManager.class, e);
                    }
                }
            }
        }
        // sonst gibt es keine aktive Erinnerung und der AlarmReceiver muss entsprechend unregistriert werden
        else if (sRegisteredForRemoteTime > 0)
        {
            // The same matching rule applies: a fresh intent without extras finds the registered
            // alarm.
            final PendingIntent pendingIntent = PendingIntent.getBroadcast(ctx, 0, new Intent(ctx, AlarmReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            if (pendingIntent != null)
            {
                AlarmManagerCompat.newInstance(ctx, USE_ALARM_CLOCK).cancel(pendingIntent);
            }

            // Cleared even when no PendingIntent came back.
            sRegisteredForRemoteTime = 0;
        }

        // Below API 26, WatchItemService runs exactly while an alarm is registered; from API 26
        // on, this method neither starts nor stops it.
        if (Build.VERSION.SDK_INT < 26)
        {
            if (sRegisteredForRemoteTime > 0)
            {
                ctx.startService(new Intent(ctx, WatchItemService.class));
            }
            else
            {
                ctx.stopService(new Intent(ctx, WatchItemService.class));
            }
        }
    }

    /**
     * Loads the list first if needed, which after a first load also runs a refresh, then reports
     * the flag.
     */
    public static synchronized boolean isAlarmEnabled(@NonNull Context ctx)
    {
        initialize(ctx);

        return sAlarmEnabled;
    }

    /**
     * Saves only the flag and refreshes directly, so the alarm is set or cancelled at once; an
     * unchanged value does nothing.
     */
    public static synchronized void setAlarmEnabled(@NonNull Context ctx, boolean alarmEnabled)
    {
        initialize(ctx);

        if (sAlarmEnabled != alarmEnabled)
        {
            sAlarmEnabled = alarmEnabled;
            save(ctx, true, false, false);
            refreshWatchItems(ctx);
        }
    }

    /**
     * Loads if needed and, after a first load, refreshes.
     */
    static void initialize(@NonNull Context ctx)
    {
        initialize(ctx, true);
    }

    /**
     * Loads the stored list once per process and hooks refreshWatchItems to the session observable
     * once. Each step is guarded by a flag that is checked before and again inside the class lock.
     * refresh decides whether a load done in this very call is followed by refreshWatchItems;
     * calls that find the data already loaded never refresh here.
     */
    private static void initialize(@NonNull Context ctx, boolean refresh)
    {
        if (ctx.getApplicationContext() != null)
        {
            ctx = ctx.getApplicationContext();
        }

        if (ctx == null)
        {
            return;
        }

        // deserialisieren
        boolean load = false;

        if (sNeedLoad)
        {
            synchronized (WatchItemManager.class)
            {
                if (sNeedLoad)
                {
                    // initial gespeicherte Merkliste laden
                    final SharedPreferences preferences = getWatchListPreferences(ctx);

                    // ... und zwar gespeicherte watch item list
                    JSONArray arr0;
                    JSONArray arr1;

                    try
                    {
                        arr0 = new JSONArray(preferences.getString(WATCHLIST_ITEMS, "[]"));
                    }
                    catch (JSONException e)
                    {
                        Log.e(WatchItemManager.class, e);
                        arr0 = null;
                    }

                    WatchItemNG[] items = WatchItemNG.EMPTY;

                    if (arr0 != null && arr0.length() > 0)
                    {
                        // need to load list first
                        items = new WatchItemNG[arr0.length()];
                        int n = 0;
                        for (int i = 0; i < items.length; i++)
                        {
                            if ((arr1 = arr0.optJSONArray(i)) != null && (items[n] = WatchItemNG.fromJSONArrayNoThrow(arr1)) != null)
                            {
                                n++;
                            }
                        }

                        if (n == 0)
                        {
                            items = WatchItemNG.EMPTY;
                        }
                        else
                        {
                            // Only the first n slots hold items, so only that range is sorted; the
                            // remaining slots may hold null from failed parses.
                            Arrays.sort(items, 0, n);
                        }
                        if (n != items.length)
                        {
                            final WatchItemNG[] temp = new WatchItemNG[n];
                            System.arraycopy(items, 0, temp, 0, n);
                            items = temp;
                        }
                    }

                    // ... und watch item times list
                    try
                    {
                        arr0 = new JSONArray(preferences.getString(WATCHLIST_TIMES, "[]"));
                    }
                    catch (JSONException e)
                    {
                        Log.e(WatchItemManager.class, e);
                        arr0 = null;
                    }

                    // load own
                    final LongSparseIntArray itemTimes = sWatchItemTimes;

                    // The same map object stays in sWatchItemTimes and is emptied in place before
                    // it is refilled.
                    itemTimes.clear();

                    if (arr0 != null && arr0.length() > 0)
                    {
                        try
                        {
                            // Reads pairs while a whole pair fits. N is the length minus 1, so
                            // [42,15,7] gives N = 2: it reads 42→15, then stops with i = 2, and
                            // the lone 7 is skipped.
                            for (int i = 0, N = arr0.length() - 1; i < N; )
                            {
                                final long id = arr0.getLong(i++);
                                final int time = arr0.getInt(i++);
                                itemTimes.put(id, time);
                            }
                        }
                        catch (JSONException e)
                        {
                            // A non-number anywhere discards every pair read so far, and each
                            // loaded item gets the minutes of RememberWithoutNotificaton instead,
                            // so no item is dropped for lack of minutes.
                            Log.e(WatchItemManager.class, e);

                            // store default for all
                            final int rememberTime = RememberType.RememberWithoutNotificaton.minutes();
                            itemTimes.clear();

                            for (final WatchItemNG item : items)
                            {
                                itemTimes.put(item.getId(), rememberTime);
                            }
                        }
                    }

                    // ... und zwar Eintraege, die es noch gibt (haltbar)
                    sWatchItems = sanitize(items, itemTimes);

                    sAlarmEnabled = preferences.getBoolean(WATCHLIST_ALARM_ENABLED, false);

                    try
                    {
                        // Stays false if the resource lookup throws.
                        USE_ALARM_CLOCK = ctx.getResources().getBoolean(R.bool.useAlarmClockForRememberNotification);
                    } catch (Throwable e)
                    {
                        // ignore
                    }

                    // ggf. existierende Alt-Alarme wieder zuruecksetzen
                    try
                    {
                        // The registration fields start at 0 in a new process, so
                        // refreshWatchItems would not know of an alarm left from an earlier run.
                        // Cancelling it here lets the first refresh register from scratch.
                        final PendingIntent pendingIntent = PendingIntent.getBroadcast(ctx, 0, new Intent(ctx, AlarmReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                        if (pendingIntent != null)
                        {
                            AlarmManagerCompat.newInstance(ctx, USE_ALARM_CLOCK).cancel(pendingIntent);
                        }
                    } catch (Throwable e)
                    {
                        // ignore
                    }

                    // nur einmalig laden
                    sNeedLoad = false;
                    // Marks that this call did the loading, so only this call may trigger the
                    // refresh below.
                    load = true;
                }
            }
        }

        if (sNeedHook)
        {
            synchronized (WatchItemManager.class)
            {
                if (sNeedHook)
                {
                    final Context context = ctx;
                    // Captures the application context; every notifyChanged on
                    // sUserWatchItemsObservable then runs refreshWatchItems with it.
                    final DataSetObserver dataSetObserver = new DataSetObserver()
                    {
                        @Override
                        public void onChanged()
                        {
                            refreshWatchItems(context);
                        }
                    };

                    AbstractSession.sUserWatchItemsObservable.registerObserver(dataSetObserver);

                    sNeedHook = false;
                }
            }
        }

        // Runs after both guarded blocks, so the refresh sees loaded data and an installed hook.
        if (load && refresh)
        {
            refreshWatchItems(ctx);
        }
    }

    // prueft watch items mit watch item times - und umgekehrt - und korrigiert
    private static synchronized WatchItemNG[] sanitize(WatchItemNG[] items, LongSparseIntArray times)
    {
        // Makes items and times hold the same ids. Items without a time entry and later duplicates
        // of an id are dropped, then time entries without an item are removed. If either side is
        // empty, both end up empty. Removals shift a copy, so the passed array, which
        // getWatchItems may have handed out, stays as it is. A new trimmed array is returned only
        // when something was dropped; otherwise the same instance comes back.
        if (items.length == 0 || times.size() == 0)
        {
            if (items.length == 0 && times.size() != 0)
            {
                times.clear();
            }
            if (times.size() == 0 && items.length != 0)
            {
                items = WatchItemNG.EMPTY;
            }
        }

        // given is kept so the original array can be returned when nothing was dropped, which lets
        // save detect a change by comparing references.
        final WatchItemNG[] given = items;
        items = items.clone();
        int count = items.length;
        for (int i = 0; i < count; i++)
        {
            // es duerfen keine watch items ohne watch item times vorkommen
            if (times.indexOfKey(items[i].getId()) < 0)
            {
                // Removal shifts the tail left inside the clone and steps i back, so the element
                // moved into slot i is examined next.
                System.arraycopy(items, i + 1, items, i, count - i - 1);
                count--;
                i--;
            }

            // es duerfen keine doppelten watch items vorkommen
            for (int j = 0; j < i; j++)
            {
                if (items[i].getId() == items[j].getId())
                {
                    System.arraycopy(items, i + 1, items, i, count - i - 1);
                    count--;
                    i--;
                    break;
                }
            }
        }
        if (count != items.length)
        {
            if (count > 0)
            {
                final WatchItemNG[] temp = new WatchItemNG[count];
                System.arraycopy(items, 0, temp, 0, count);
                items = temp;
            }
            else
            {
                items = WatchItemNG.EMPTY;
            }
        }
        else
        {
            items = given;
        }

        // Different sizes mean some minutes have no item. Each key is searched linearly among the
        // items and removed if it is absent, and the loop stops once the counts match. Example:
        // items 1 and 2 with keys 1, 2 and 3 removes key 3 and then stops.
        if (items.length != times.size())
        {
            for (int i = 0, N = times.size(); i < N && N > items.length; i++)
            {
                final long itemId = times.keyAt(i);

                int j = 0;
                for (; j < items.length; j++)
                {
                    if (items[j].getId() == itemId)
                    {
                        break;
                    }
                }

                if (j == items.length)
                {
                    // Stepping i back rechecks the key that moved into slot i.
                    times.removeAt(i--);
                    N--;
                }
            }
        }

        return items;
    }

    /**
     * Writes the parts named by the flags with a single apply. Before writing, sanitize aligns
     * items and minutes. If it replaced the array or shrank the map, that part is written too even
     * when its flag was false, so a call naming only times still writes the trimmed item list. A
     * call with all flags false touches nothing.
     */
    private static synchronized void save(@NonNull Context ctx, boolean alarmEnabled, boolean items, boolean times)
    {
        if (alarmEnabled || items || times)
        {
            final SharedPreferences.Editor editor = getWatchListPreferences(ctx).edit();

            if (alarmEnabled)
            {
                editor.putBoolean(WATCHLIST_ALARM_ENABLED, sAlarmEnabled);
            }
            if (items || times)
            {
                // vor sanitize den Stand der geladenen Listen merken
                final WatchItemNG[] currWatchItems = sWatchItems;
                final int currWatchItemTimesLen = sWatchItemTimes.size();

                sWatchItems = sanitize(sWatchItems, sWatchItemTimes);

                // Compares references: sanitize returns the same array when it dropped nothing.
                items = items || currWatchItems != sWatchItems;
                times = times || currWatchItemTimesLen != sWatchItemTimes.size();

                if (items)
                {
                    final JSONArray arr = new JSONArray();

                    for (final WatchItemNG item: sWatchItems)
                    {
                        arr.put(item.toJSONArray());
                    }
                    // Items are written as JSON arrays, the v4 layout that initialize reads back.
                    editor.putString(WATCHLIST_ITEMS, arr.toString());
                }

                if (times)
                {
                    final JSONArray          arr  = new JSONArray();
                    final LongSparseIntArray itemTimes = sWatchItemTimes;

                    for (int i = 0, N = itemTimes.size(); i < N; i++)
                    {
                        arr.put(itemTimes.keyAt(i));
                        arr.put(itemTimes.valueAt(i));
                    }

                    // An empty map writes "[]" rather than removing the key.
                    editor.putString(WATCHLIST_TIMES, arr.toString());
                }
            }

            editor.apply();
        }
    }

    /**
     * Applies one reminder type to many broadcasts and reports one combined result. With a type
     * that does not remember, existing entries lose their minutes and save then drops their items.
     * Otherwise, known ids get the new minutes, and unknown ones are added while the limit and
     * their channel allow. Failure outranks LimitReached, which outranks Added, which outranks
     * Changed. A null array gives Failure.
     */
    public static synchronized ModificationResult setWatchItemArray(@NonNull Context ctx, SubBroadcastNG[] broadcasts, RememberType rememberType)
    {
        initialize(ctx);

        ModificationResult result = ModificationResult.Nothing;

        if (broadcasts != null)
        {
            // watch item list kopieren
            final WatchItemNG[]      watchItems = sWatchItems;
            final LongSparseIntArray itemTimes  = sWatchItemTimes;
            ArrayList<WatchItemNG> addItems = null;

            if (!rememberType.remember())
            {
                for (final SubBroadcastNG broadcast : broadcasts)
                {
                    // remember(false) removes existing
                    final int i = itemTimes.indexOfKey(broadcast.id);
                    if (i >= 0)
                    {
                        itemTimes.removeAt(i);
                        result = ModificationResult.Removed;
                    }
                }
            }
            else
            {
                final int remember = rememberType.minutes();

                for (final SubBroadcastNG broadcast : broadcasts)
                {
                    final int i = itemTimes.indexOfKey(broadcast.id);

                    // remember(true) updates existing
                    if (i >= 0)
                    {
                        // The value putValueAt returns is compared with the new minutes: an entry
                        // at 15 set to 30 gives Changed, while setting it to 15 again leaves
                        // Nothing.
                        if (itemTimes.putValueAt(i, remember) != remember && result == ModificationResult.Nothing)
                        {
                            result = ModificationResult.Changed;
                        }
                    }
                    // remember(true) adds new up to a limit
                    else if (itemTimes.size() >= AbstractSession.getInstance().aWatchItemLimit)
                    {
                        // nur setzen, wenn noch kein Fehler
                        if (result != ModificationResult.Failure)
                        {
                            result = ModificationResult.LimitReached;
                        }
                    }
                    else
                    {
                        final Channel channel;

                        // create and add a new watch item to watch items array and remember to watch itemtime array, but only if channel exists
                        if ((channel = AbstractSession.getChannelById(broadcast.channelId)) != null)
                        {
                            if (addItems == null)
                            {
                                addItems = new ArrayList<>();
                            }
                            addItems.add(new WatchItemNG(broadcast.id, broadcast.time, broadcast.duration, broadcast.episodeTitle, broadcast.channelId, channel.getName()));

                            itemTimes.put(broadcast.id, remember);

                            // Added nur, wenn noch kein Fehler oder LimitReached
                            if (result != ModificationResult.Failure && result != ModificationResult.LimitReached)
                            {
                                result = ModificationResult.Added;
                            }
                        }
                        else
                        {
                            result = ModificationResult.Failure;
                        }
                    }
                }

                // add the sub broadcasts to watch items begin and sort
                if (addItems != null)
                {
                    // toArray fills the front of an array sized for both lists, the old items are
                    // copied in behind them, and the whole is sorted, so sWatchItems is replaced
                    // rather than changed in place.
                    final WatchItemNG[] temp = addItems.toArray(new WatchItemNG[addItems.size() + watchItems.length]);
                    System.arraycopy(watchItems, 0, temp, addItems.size(), watchItems.length);
                    Arrays.sort(temp);
                    sWatchItems = temp;
                }
            }

            // falls veraendert, auf Disk sichern
            if (result != ModificationResult.Nothing)
            {
                // Items are written only when something was added; removals rely on sanitize
                // inside save to drop the items whose minutes were deleted.
                save(ctx, false, addItems != null, true);
                AbstractSession.sUserWatchItemsObservable.notifyChanged();
            }
        }
        else
        {
            result = ModificationResult.Failure;
        }

        return result;
    }

    /**
     * Works like the broadcast version, but only on ids that already have minutes: it never adds.
     * A remembering type updates known ids, and unknown ids are skipped without affecting the
     * result. Saving only the times is enough, because sanitize in save removes items whose
     * minutes were deleted and then writes the list.
     */
    public static synchronized ModificationResult setWatchItemArray(@NonNull Context ctx, long[] watchItemIds, @NonNull RememberType rememberType)
    {
        initialize(ctx);

        ModificationResult result = ModificationResult.Nothing;

        if (watchItemIds != null)
        {
            // watch item list kopieren
            final LongSparseIntArray itemTimes = sWatchItemTimes;

            if (!rememberType.remember())
            {
                for (final long watchItemId : watchItemIds)
                {
                    int i = itemTimes.indexOfKey(watchItemId);
                    if (i >= 0)
                    {
                        itemTimes.removeAt(i);
                        result = ModificationResult.Removed;
                    }
                }
            }
            else
            {
                final int remember = rememberType.minutes();

                for (final long watchItemId : watchItemIds)
                {
                    int i = itemTimes.indexOfKey(watchItemId);

                    // remember(true) updates existing
                    if (i >= 0 && itemTimes.putValueAt(i, remember) != remember)
                    {
                        result = ModificationResult.Changed;
                    }
                }
            }

            // falls veraendert, auf Disk sichern
            if (result != ModificationResult.Nothing)
            {
                save(ctx, false, false, true);
                AbstractSession.sUserWatchItemsObservable.notifyChanged();
            }
        }
        else
        {
            result = ModificationResult.Failure;
        }

        return result;
    }

    /**
     * Changes the reminder of an item already in the array and never adds one. An id that is not
     * in the array yields Removed for a non-remembering type and Failure for any other type.
     */
    public static synchronized ModificationResult setWatchItem(@NonNull Context ctx, long id, RememberType rememberType)
    {
        initialize(ctx);

        ModificationResult result = ModificationResult.Nothing;

        // watch item list kopieren
        final WatchItemNG[] watchItems = sWatchItems;
        final WatchItemNG item = WatchItemNG.findItem(id, watchItems);

        // gesuchtes item nicht in Liste
        if (item == null)
        {
            // unknown id cannot remember
            if (!rememberType.remember())
            {
                return ModificationResult.Removed;
            }
            return ModificationResult.Failure;
        }

        final LongSparseIntArray itemTimes  = sWatchItemTimes;
        // An item without minutes counts as RememberWithoutNotificaton here, so asking for that
        // type on such an item returns Nothing without storing minutes.
        final RememberType currentRemember = RememberType.valueByMinutes(itemTimes.get(item.getId(), -2), RememberType.RememberWithoutNotificaton);


        // remember(false) removes exiting, remember(true) updates existing
        if (currentRemember == rememberType)
        {
            return ModificationResult.Nothing;
        }

        if (!rememberType.remember())
        {
            // erzeuge neue liste ohne das gesuchte item
            final int index = WatchItemNG.findItemPosition(id, watchItems);
            // Builds the list without the item: with 5 items and the item at index 2, slots 0–1
            // are copied, then slots 3–4 move to 2–3. Index 0 skips the first copy, and the last
            // index skips the second.
            final WatchItemNG[] temp = new WatchItemNG[watchItems.length - 1];

            if (index > 0)
            {
                System.arraycopy(watchItems, 0, temp, 0, index);
            }
            if (index < temp.length)
            {
                System.arraycopy(watchItems, index + 1, temp, index, watchItems.length - index - 1);
            }
            sWatchItems = temp;

            itemTimes.delete(id);
            save(ctx, false, true, true);
            AbstractSession.sUserWatchItemsObservable.notifyChanged();
            result = ModificationResult.Removed;
        }
        else
        {
            // put adds or overwrites the entry; only the times need saving, since the array is
            // unchanged.
            itemTimes.put(id, rememberType.minutes());
            save(ctx, false, false, true);
            AbstractSession.sUserWatchItemsObservable.notifyChanged();
            result = ModificationResult.Changed;
        }

        return result;
    }

    public static synchronized ModificationResult setWatchItem(@NonNull Context ctx, @NonNull BroadcastNG broadcast, RememberType rememberType)
    {
        // Passes the cleaned title, and gives imageDetail and image to Helper.selectNotEmpty for
        // the picture.
        return setWatchItem(ctx, broadcast.id, broadcast.channelId, broadcast.time, broadcast.getDuration(),
                broadcast.getCleanTitle(), rememberType, Helper.selectNotEmpty(new String[]{broadcast.imageDetail, broadcast.image}));
    }

    public static synchronized ModificationResult setWatchItem(@NonNull Context ctx, long id, short channelId, int startTime, int duration, String episodeTitle, RememberType rememberType)
    {
        // A null picture makes the full overload fall back to the channel images.
        return setWatchItem(ctx, id, channelId, startTime, duration, episodeTitle, rememberType, null);
    }

    /**
     * Adds a broadcast that is not yet listed, or changes or removes its reminder if it is. Adding
     * needs a remembering type and a known channel, then room under the limit, counted here as the
     * array length. An unknown channel gives Failure before the limit is checked. A missing item
     * with a non-remembering type gives Nothing. The known-item path matches setWatchItem(ctx, id,
     * rememberType).
     */
    public static synchronized ModificationResult setWatchItem(@NonNull Context ctx, long id, short channelId, int startTime, int duration, String episodeTitle, RememberType rememberType, String pictureUrl)
    {
        initialize(ctx);

        final WatchItemNG item;

        // watch item list kopieren
        final WatchItemNG[] watchItems = sWatchItems;

        // gesuchtes item nicht in Liste? erzeugen
        if ((item = WatchItemNG.findItem(id, watchItems)) == null)
        {
            // create and add a new watch item to watch items array and remember to watch itemtime array, but only if channel exists
            if (rememberType.remember())
            {
                final Channel channel = AbstractSession.getChannelById(channelId);
                if (channel != null)
                {
                    if (watchItems.length >= AbstractSession.getInstance().aWatchItemLimit)
                    {
                        return ModificationResult.LimitReached;
                    }

                    if (pictureUrl == null || pictureUrl.length() == 0)
                    {
                        // ohne eigenes Bild das Sender-Logo verwenden
                        pictureUrl = Helper.selectNotEmpty(new String[]{channel.getImageLargeFileName(), channel.getImageFileName()});
                    }
                    final WatchItemNG temp = new WatchItemNG(id, startTime, duration, episodeTitle, channelId, channel.getName(), pictureUrl);
                    final WatchItemNG[] temp2 = new WatchItemNG[watchItems.length + 1];
                    if (watchItems.length > 0)
                    {
                        System.arraycopy(watchItems, 0, temp2, 0, watchItems.length);
                    }
                    // The new item is appended to a copy and the copy is sorted, so arrays handed
                    // out earlier stay as they were.
                    temp2[watchItems.length] = temp;
                    Arrays.sort(temp2);
                    sWatchItems = temp2;

                    // Both flags are passed to save, so the new item and its minutes are written
                    // together.
                    sWatchItemTimes.put(id, rememberType.minutes());
                    save(ctx, false, true, true);
                    AbstractSession.sUserWatchItemsObservable.notifyChanged();

                    return ModificationResult.Added;
                }

                return ModificationResult.Failure;
            }

            // ignore missing item for nonremember
            return ModificationResult.Nothing;
        }

        final LongSparseIntArray itemTimes  = sWatchItemTimes;
        final RememberType currentRemember = RememberType.valueByMinutes(itemTimes.get(id, -2), RememberType.RememberWithoutNotificaton);

        // remember(false) removes existing, remember(true) updates existing
        if (currentRemember == rememberType)
        {
            return ModificationResult.Nothing;
        }

        if (!rememberType.remember())
        {
            // erzeuge neue liste ohne das gesuchte item
            final int index = WatchItemNG.findItemPosition(id, watchItems);
            final WatchItemNG[] temp = new WatchItemNG[watchItems.length - 1];

            if (index > 0)
            {
                System.arraycopy(watchItems, 0, temp, 0, index);
            }
            if (index < temp.length)
            {
                System.arraycopy(watchItems, index + 1, temp, index, watchItems.length - index - 1);
            }
            sWatchItems = temp;

            itemTimes.delete(id);
            save(ctx, false, true, true);
            AbstractSession.sUserWatchItemsObservable.notifyChanged();
            return ModificationResult.Removed;
        }
        else
        {
            itemTimes.put(id, rememberType.minutes());
            save(ctx, false, false, true);
            AbstractSession.sUserWatchItemsObservable.notifyChanged();
            return ModificationResult.Changed;
        }
    }

    /**
     * Replaces the list with items from outside, reusing existing instances. Each incoming item
     * whose id is already listed is merged into the listed instance by update, and its slot in
     * items is pointed at that instance; new ids stay as given. Ids without minutes get those of
     * RememberWithoutNotificaton. On UPDATE, the caller's array, sorted in place, becomes
     * sWatchItems and is saved. Observers are not notified. A null array gives FAILED.
     */
    static synchronized AbstractItemUpdate updateWatchItems(@NonNull Context ctx, WatchItemNG[] items)
    {
        if (items == null)
        {
            return AbstractItemUpdate.FAILED;
        }

        // With refresh false, a first load here does not run refreshWatchItems.
        initialize(ctx, false);

        AbstractItemUpdate va = AbstractItemUpdate.SAME;

        final WatchItemNG[] watchItems = sWatchItems;
        final LongSparseIntArray itemTimes = sWatchItemTimes;
        WatchItemNG t;

        // Aenderung der Anzahl an watch items immer trivialerweise neuen Speicherstand
        if (items.length != watchItems.length)
        {
            // A different count alone makes the result UPDATE, even when every item matches.
            va = AbstractItemUpdate.UPDATE;
        }

        for (int i = 0; i < items.length; i++)
        {
            final WatchItemNG curr = WatchItemNG.findItem(items[i].getId(), watchItems);
            if (curr != null)
            {
                // vorhandenes item mit den neuen Daten aktualisieren
                if (curr.update(items[i]) == AbstractItemUpdate.UPDATE)
                {
                    va = AbstractItemUpdate.UPDATE;
                }
                items[i] = curr;
                t = curr;
            }
            // thats a new item
            else
            {
                t = items[i];

                // it's now a changed watch item list
                va = AbstractItemUpdate.UPDATE;
            }

            // execute storage of remember state
            if (itemTimes.indexOfKey(t.getId()) < 0)
            {
                itemTimes.put(t.getId(), RememberType.RememberWithoutNotificaton.minutes());
                va = AbstractItemUpdate.UPDATE;
            }
        }

        // Sorted before the lookups below and before it becomes sWatchItems, which the other paths
        // also keep sorted.
        Arrays.sort(items);

        if (va == AbstractItemUpdate.UPDATE)
        {
            // es koennten items in der watch item times liste enthalten sein, die nicht mehr enthalten sind, daher zuerst aufraeumen
            if (items.length > 0)
            {
                for (int i = 0; i < itemTimes.size(); i++)
                {
                    // Minutes whose id is not in the new list are removed, and i steps back: keys
                    // 1, 2, 3 with items 1 and 3 removes 2, then tests 3 at the same index.
                    if (WatchItemNG.findItemPosition(itemTimes.keyAt(i), items) < 0)
                    {
                        itemTimes.removeAt(i);
                        // recheck same pos
                        i--;
                    }
                }
            }
            else
            {
                // An empty incoming list drops all minutes, and with them the whole watch list.
                itemTimes.clear();
            }

            sWatchItems = items;
            save(ctx, false, true, true);
        }

        return va;
    }

    /**
     * Keeps the given items but turns their reminders into RememberWithoutNotificaton. Ids without
     * minutes are ignored, and the file is written and observers told only if some value changed.
     * A first load here runs no refresh.
     */
    public static synchronized void clearAlertRememberType(@NonNull  Context ctx, long[] watchItemIds)
    {
        if (ctx.getApplicationContext() != null)
        {
            ctx = ctx.getApplicationContext();
        }

        initialize(ctx, false);

        final LongSparseIntArray itemTimes = sWatchItemTimes;
        boolean changed = false;

        final int remember = RememberType.RememberWithoutNotificaton.minutes();

        for (final long watchItemId : watchItemIds)
        {
            int i = itemTimes.indexOfKey(watchItemId);
            // Entries already at that value are skipped, so a second call with the same ids
            // changes nothing.
            if (i >= 0 && itemTimes.valueAt(i) != remember)
            {
                itemTimes.putValueAt(i, remember);
                changed = true;
            }
        }

        if (changed)
        {
            save(ctx, false, false, true);
            AbstractSession.sUserWatchItemsObservable.notifyChanged();
        }
    }

    /**
     * Not synchronized, but initialize takes the class lock when it has to load or hook. def is
     * handed to valueByMinutes as its fallback.
     */
    public static RememberType getRememberType(@NonNull  Context ctx, long watchItemId, RememberType def)
    {
        initialize(ctx);

        return RememberType.valueByMinutes(sWatchItemTimes.get(watchItemId, -2), def);
    }

    /**
     * Does not load, so before the first load it returns EMPTY. The array is the shared one, so
     * callers must only read it.
     */
    @NonNull
    public static WatchItemNG[] getWatchItems()
    {
        // no sync needed
        return sWatchItems;
    }

    /**
     * Does not load either, so it counts 0 before the first load.
     */
    public static int getWatchItemCount()
    {
        // no sync needed
        return sWatchItems.length;
    }

    /**
     * Checks membership by minutes entries, not by the item array, and does not load. A null array
     * gives false and an empty one true. More ids than stored entries returns false before any
     * lookup.
     */
    public static synchronized boolean hasAll(long[] watchItemIds)
    {
        if (watchItemIds != null)
        {
            final LongSparseIntArray itemTimes = sWatchItemTimes;

            if (watchItemIds.length > 0)
            {
                // compare sizes for fast
                if (watchItemIds.length > itemTimes.size())
                {
                    return false;
                }

                for (final long watchItemId : watchItemIds)
                {
                    if (itemTimes.indexOfKey(watchItemId) < 0)
                    {
                        return false;
                    }
                }
            }
            // forgive watchItemIds empty array
            return true;
        }

        return false;
    }

    /**
     * A null or empty id array, or an empty map, gives false.
     */
    public static synchronized boolean hasAny(long[] watchItemIds)
    {
        if (watchItemIds != null)
        {
            final LongSparseIntArray itemTimes = sWatchItemTimes;

            if (watchItemIds.length > 0 && itemTimes.size() > 0)
            {
                for (final long watchItemId : watchItemIds)
                {
                    if (itemTimes.indexOfKey(watchItemId) >= 0)
                    {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Reads the minutes map without loading it, so before the first load every id reports false.
     */
    public static synchronized boolean has(long watchItemId)
    {
        return sWatchItemTimes.indexOfKey(watchItemId) >= 0;
    }

    /**
     * Ids without minutes count as DontRemember; the result is true only when the stored minutes
     * resolve to a type whose alert is set.
     */
    public static synchronized boolean hasAlert(long watchItemId)
    {
        final RememberType rememberType = RememberType.valueByMinutes(sWatchItemTimes.get(watchItemId, -2), RememberType.DontRemember);
        return rememberType.alert();
    }

    /**
     * Builds the local path where the item's big picture would be stored, from the part of its URL
     * after the last slash, inside a bigPicture folder beside the FileManager root. A URL ending
     * in img/abc.jpg gives bigPicture/abc.jpg. It does not check that the file exists. An id
     * without minutes, an unlisted id, an empty URL, a URL ending in a slash or a throwing
     * FileManager each give null.
     */
    @Nullable
    public static File getBigPictureFileFromWatchItem(long watchItemId) {
        if (has(watchItemId)) {
            WatchItemNG watchItem = WatchItemNG.findItem(watchItemId, getWatchItems());

            if (watchItem != null) {
                String bigPictureUrl = watchItem.getBigPictureUrl() != null && watchItem.getBigPictureUrl().length() > 0 ? watchItem.getBigPictureUrl() : null;

                if (bigPictureUrl == null) {
                    return null;
                }

                String bigPictureFileName = bigPictureUrl.substring(bigPictureUrl.lastIndexOf("/") + 1);

                if (bigPictureFileName.length() == 0) {
                    return null;
                }

                File bigPictureFile = null;
                try {
                    bigPictureFile = new File(new File(FileManager.getInstance().getRoot().getParentFile(), "bigPicture"), bigPictureFileName);
                } catch (Throwable e) {
                    e.printStackTrace();
                }

                if (bigPictureFile == null) {
                    return null;
                }

                return bigPictureFile;
            }
        }

        return null;
    }

    // Names the screens call for the watch list; they join the calls above.

    /**
     * Told after every change of the watch list.
     */
    public interface WatchItemObserver
    {
        /**
         * Called from every notifyChanged of the session watch item observable, synchronously on
         * the thread that made that call.
         */
        void onWatchItemsChanged();
    }

    /**
     * Maps each WatchItemObserver to its DataSetObserver wrapper, so unregisterObserver can remove
     * exactly the wrapper that was registered; keys are matched by the observer's equals and
     * hashCode.
     */
    private static final Map<WatchItemObserver, DataSetObserver> sObservers = new HashMap<>();

    /**
     * Registering the same observer twice has no effect.
     */
    public static synchronized void registerObserver(final WatchItemObserver observer)
    {
        if (!sObservers.containsKey(observer))
        {
            final DataSetObserver dataSetObserver = new DataSetObserver()
            {
                @Override
                public void onChanged()
                {
                    observer.onWatchItemsChanged();
                }
            };
            sObservers.put(observer, dataSetObserver);
            AbstractSession.sUserWatchItemsObservable.registerObserver(dataSetObserver);
        }
    }

    /**
     * An observer that was never registered is ignored.
     */
    public static synchronized void unregisterObserver(final WatchItemObserver observer)
    {
        final DataSetObserver dataSetObserver = sObservers.remove(observer);
        if (dataSetObserver != null)
        {
            AbstractSession.sUserWatchItemsObservable.unregisterObserver(dataSetObserver);
        }
    }

    /**
     * Changes a known item like setWatchItem(ctx, id, rememberType); an unknown item is added from
     * the loaded broadcast with that id, else as a stream of the channel (channelId 0: not a
     * stream, nothing to add).
     */
    public static ModificationResult setWatchItem(@NonNull Context ctx, long id, int channelId, RememberType rememberType)
    {
        // A non-remembering type, or an id that already has minutes, goes to the id-only overload,
        // which never adds.
        if (!rememberType.remember() || has(id))
        {
            return setWatchItem(ctx, id, rememberType);
        }
        final BroadcastNG broadcast = BroadcastFactoryNG.findBroadcastFast(id);
        if (broadcast != null)
        {
            // A loaded broadcast supplies time, duration, title and picture for the new item.
            return setWatchItem(ctx, broadcast, rememberType);
        }
        if (channelId == 0)
        {
            // The id-only overload gives Failure for an id that is not in the array.
            return setWatchItem(ctx, id, rememberType);
        }
        // Example: id 99 remembered with channelId 7 and no loaded broadcast adds an item on
        // channel 7 with start 0, duration 0 and no title, provided channel 7 is known and the
        // limit allows it.
        return setWatchItem(ctx, id, (short) channelId, 0, 0, null, rememberType);
    }

    public static boolean hasItem(long watchItemId)
    {
        return has(watchItemId);
    }

    public static boolean hasItemAlert(long watchItemId)
    {
        return hasAlert(watchItemId);
    }

    /**
     * Searches the current array without loading or locking; findItem gives null for an unlisted
     * id.
     */
    public static WatchItemNG getItem(long watchItemId)
    {
        return WatchItemNG.findItem(watchItemId, sWatchItems);
    }

    public static boolean isNotificationEnabled(@NonNull Context ctx)
    {
        // Same flag as isAlarmEnabled, loading the list on first use.
        return isAlarmEnabled(ctx);
    }

    public static void setNotificationEnabled(@NonNull Context ctx, boolean enabled)
    {
        // Delegates to setAlarmEnabled, so a changed value is saved and the alarm refreshed at
        // once.
        setAlarmEnabled(ctx, enabled);
    }

    public static void prepareNotificationChannel(@NonNull Context ctx, int lightColor)
    {
        // Hands the channel setup and lightColor to AlarmReceiver.
        AlarmReceiver.prepareNotificationChannels(ctx, lightColor);
    }

    /**
     * Link that opens the details of the broadcast in this app (handled by LinkCatcherActivity).
     */
    public static String createDetailUri(@NonNull Context ctx, long broadcastId)
    {
        // Builds the URI from fixed parts plus the id as its only path segment, so broadcast 123
        // ends in details/123.
        return new android.net.Uri.Builder().scheme("klack").authority("details").appendPath(Long.toString(broadcastId)).build().toString();
    }
}
