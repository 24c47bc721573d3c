/*
 * Maps each screen enum value and device type to the activity class that shows it. A static list
 * is filled lazily on the first lookup, guarded by a flag bit. Every public lookup calls
 * initialize before a linear search. The Context overloads pick tablet or phone through
 * AbstractApplication.isTabletApp, and the other overloads take the type directly.
 */
package de.evlator.klack.app;

import android.content.Context;

import de.evlator.gong.app.AbstractApplication;
import de.evlator.gong.model.KlackViewEnum;

import java.util.ArrayList;

public class ActivityDistributor {

    private static final String TAG = "ActivityDistributor";



    /**
     * Bit in sFlags that is set once the list has been filled; initialize returns early when it is
     * set.
     */
    private static final int FLAG_INITIALIZED = 0x01;



    public enum DeviceType {
        /**
         * NUM_TYPES counts the real types and is not a device kind. No row uses it, so lookups
         * with it return null.
         */
        TYPE_PHONE, TYPE_TABLET, NUM_TYPES
    };


    /**
     * One registry row: the screen, the device type it applies to, and the activity class to
     * launch.
     */
    private static class DAC {
        Class<?> activityClass;
        KlackViewEnum klackView;
        DeviceType deviceType;

        static DAC createDAC(final KlackViewEnum view, final DeviceType type, final Class<?> clazz) {
            final DAC dac = new DAC();
            dac.activityClass = clazz;
            dac.klackView = view;
            dac.deviceType = type;
            return dac;
        }
    }

    private static int sFlags;


    /**
     * Rows are searched in insertion order, so if rows were duplicated the first one added would
     * win.
     */
    private static ArrayList<DAC> sActivityClasses = new ArrayList<>();


    public static void initialize() {
        // Makes repeated calls cheap and keeps the rows from being appended twice.
        if (isReadyToServe()) {
            // already initialized
            return;
        }


        sActivityClasses.add(DAC.createDAC(KlackViewEnum.klack, DeviceType.TYPE_PHONE, ProgramListingActivity.class));
        sActivityClasses.add(DAC.createDAC(KlackViewEnum.overview, DeviceType.TYPE_PHONE, BroadcastMatrixActivity.class));
        sActivityClasses.add(DAC.createDAC(KlackViewEnum.highlights, DeviceType.TYPE_PHONE, TipsActivity.class));
        sActivityClasses.add(DAC.createDAC(KlackViewEnum.tvplaner, DeviceType.TYPE_PHONE, TVPlanerListingActivity.class));
        sActivityClasses.add(DAC.createDAC(KlackViewEnum.sender, DeviceType.TYPE_PHONE, ChannelsActivity.class));
        sActivityClasses.add(DAC.createDAC(KlackViewEnum.search, DeviceType.TYPE_PHONE, SearchActivity.class));
        // impressum and privacy both map to InfoActivity, so the two views open the same activity
        // class.
        sActivityClasses.add(DAC.createDAC(KlackViewEnum.impressum, DeviceType.TYPE_PHONE, InfoActivity.class));
        sActivityClasses.add(DAC.createDAC(KlackViewEnum.subscription, DeviceType.TYPE_PHONE, SettingsActivity.class));
        sActivityClasses.add(DAC.createDAC(KlackViewEnum.privacy, DeviceType.TYPE_PHONE, InfoActivity.class));
        sActivityClasses.add(DAC.createDAC(KlackViewEnum.detail, DeviceType.TYPE_PHONE, ProgramDetailActivity.class));

        // The tablet rows name exactly the same classes as the phone rows above.
        sActivityClasses.add(DAC.createDAC(KlackViewEnum.klack, DeviceType.TYPE_TABLET, ProgramListingActivity.class));
        sActivityClasses.add(DAC.createDAC(KlackViewEnum.overview, DeviceType.TYPE_TABLET, BroadcastMatrixActivity.class));
        sActivityClasses.add(DAC.createDAC(KlackViewEnum.highlights, DeviceType.TYPE_TABLET, TipsActivity.class));
        sActivityClasses.add(DAC.createDAC(KlackViewEnum.tvplaner, DeviceType.TYPE_TABLET, TVPlanerListingActivity.class));
        sActivityClasses.add(DAC.createDAC(KlackViewEnum.sender, DeviceType.TYPE_TABLET, ChannelsActivity.class));
        sActivityClasses.add(DAC.createDAC(KlackViewEnum.search, DeviceType.TYPE_TABLET, SearchActivity.class));
        sActivityClasses.add(DAC.createDAC(KlackViewEnum.impressum, DeviceType.TYPE_TABLET, InfoActivity.class));
        sActivityClasses.add(DAC.createDAC(KlackViewEnum.subscription, DeviceType.TYPE_TABLET, SettingsActivity.class));
        sActivityClasses.add(DAC.createDAC(KlackViewEnum.privacy, DeviceType.TYPE_TABLET, InfoActivity.class));
        sActivityClasses.add(DAC.createDAC(KlackViewEnum.detail, DeviceType.TYPE_TABLET, ProgramDetailActivity.class));

        // Set only after all rows have been added.
        sFlags |= FLAG_INITIALIZED;
    }

    public static Class getDACByView(final Context context, final KlackViewEnum view) {
        initialize();
        // For example, overview with a non-tablet context resolves to BroadcastMatrixActivity.
        return getDACByViewOrdinal(view.ordinal(), AbstractApplication.isTabletApp(context) ? DeviceType.TYPE_TABLET : DeviceType.TYPE_PHONE);
    }

    public static Class getDACByViewOrdinal(final Context context, final int ordinal) {
        initialize();
        return getDACByViewOrdinal(ordinal, AbstractApplication.isTabletApp(context) ? DeviceType.TYPE_TABLET : DeviceType.TYPE_PHONE);
    }


    public static Class getDACByView(final KlackViewEnum view, final DeviceType type) {
        initialize();
        return getDACByViewOrdinal(view.ordinal(), type);
    }

    /**
     * Matches on the ordinal, so an ordinal with no registered row returns null.
     */
    public static Class getDACByViewOrdinal(final int ordinal, final DeviceType type) {
        initialize();
        for (final DAC dac : sActivityClasses) {
            if (dac.deviceType != type || dac.klackView.ordinal() != ordinal) {
                continue;
            }
            return dac.activityClass;
        }
        return null;
    }

    private static boolean isReadyToServe() {
        return (sFlags & FLAG_INITIALIZED) != 0;
    }
}
