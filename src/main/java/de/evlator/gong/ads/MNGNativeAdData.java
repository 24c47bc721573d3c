/*
 * Builds an immutable-looking snapshot of an MNG native ad object: cleaned text fields, a price
 * type and, when reflection allows, the MNGNativeAd behind it. A static initializer looks up the
 * private listener field of MNGNativeObject once, on API 16 and up. The factory then reads that
 * listener and either uses it directly or searches its fields for the ad. Equality compares only
 * the displayed content, so two snapshots of different objects with the same texts, badge and
 * price type are equal.
 */
package de.evlator.gong.ads;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.text.TextUtils;

import com.soltebex.MNGNativeObject;
import com.soltebex.sdk.nativead.MNGNativeAd;
import com.soltebex.util.MNGPriceType;

import java.lang.reflect.Field;

public class MNGNativeAdData {
    /**
     * Stays null when the field lookup failed, the listener is null, or no field of the listener
     * yields an ad.
     */
    public MNGNativeAd mngNativeAd;
    public String title;
    public String body;
    public Bitmap badge;
    public String socialContext;
    public MNGPriceType priceType;
    public String price;
    public String buttonText;
    public MNGNativeObject mngNativeObject;

    private MNGNativeAdData() {
    }

    /**
     * The context parameter is not read; all data comes from the given object and, through
     * reflection, its listener.
     */
    static MNGNativeAdData createFromMNGNativeObject(Context context, MNGNativeObject mngNativeObject) {
        MNGNativeAdData mngNativeAdData = new MNGNativeAdData();
        mngNativeAdData.mngNativeObject = mngNativeObject;
        // Without the looked-up field (below API 16 or when the lookup threw), the ad reference is
        // skipped and only the text fields are filled.
        if (sMNGNativeObject_mNativeObjectListener != null) {
            try {
                Object oListener = sMNGNativeObject_mNativeObjectListener.get(mngNativeObject);
                if (oListener != null) {
                    if (oListener instanceof MNGNativeAd) {
                        mngNativeAdData.mngNativeAd = (MNGNativeAd)oListener;
                    } else {
                        // The listener is not itself the ad, so its own declared fields are
                        // scanned for one whose declared type can hold an MNGNativeAd.
                        Class<?> cListener = oListener.getClass();
                        Field[] fields = cListener.getDeclaredFields();
                        if (fields != null && fields.length != 0) {
                            for (Field field : fields) {
                                if (field.getType().isAssignableFrom(MNGNativeAd.class)) {
                                    try {
                                        // The first matching field that is read and cast without
                                        // an exception ends the scan; a field whose cast fails
                                        // throws here and the scan moves on.
                                        field.setAccessible(true);
                                        mngNativeAdData.mngNativeAd = (MNGNativeAd)field.get(oListener);
                                        break;
                                    } catch (Throwable e) {
                                        // ignore
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (Throwable e) {
                // ignore
            }
        }
        mngNativeAdData.title = trim(mngNativeObject.getTitle());
        mngNativeAdData.body = trim(mngNativeObject.getBody());
        mngNativeAdData.socialContext = trim(mngNativeObject.getSocialContext());
        mngNativeAdData.priceType = mngNativeObject.getPriceType();
        // A null price type becomes MNGPriceTypeUnknown, so priceType is never null after
        // creation.
        if (mngNativeAdData.priceType == null) {
            mngNativeAdData.priceType = MNGPriceType.MNGPriceTypeUnknown;
        }
        mngNativeAdData.price = trim(mngNativeObject.getPriceText());
        mngNativeAdData.buttonText = trim(mngNativeObject.getCallToAction());
        return mngNativeAdData;
    }

    @Override
    public boolean equals(Object object) {
        if (object == this) {
            return true;
        }
        // The ad references and the object are not compared; the badge goes through Bitmap.sameAs,
        // which compares size, config and pixels.
        if (object instanceof MNGNativeAdData) {
            MNGNativeAdData that = (MNGNativeAdData)object;
            if (TextUtils.equals(that.title, title) &&
                TextUtils.equals(that.body, body) &&
                TextUtils.equals(that.socialContext, socialContext) &&
                TextUtils.equals(that.price, price) &&
                TextUtils.equals(that.buttonText, buttonText) &&
                (badge == null ? that.badge == null : badge.sameAs(that.badge)) &&
                that.priceType == priceType
            ) {
                return true;
            }
            else {
                return false;
            }
        }
        else {
            // Reached only for other types; since the identity check above already failed, this
            // yields false.
            return super.equals(object);
        }
    }

    /**
     * Turns missing values into null. For example "  Buy now " becomes "Buy now", while null, "",
     * "   " and the literal text "null" all become null.
     */
    private static String trim(String s) {
        if (s == null || s.length() == 0 || "null".equals(s)) {
            return null;
        }
        else {
            String trimmed = s.trim();
            return trimmed.length() == 0 ? null : trimmed;
        }
    }

    /**
     * Holds the accessible listener field of MNGNativeObject, or null when it could not be
     * obtained.
     */
    private static final Field sMNGNativeObject_mNativeObjectListener;

    static {
        Field field = null;

        // The lookup runs only on API 16 and up; on older versions the field stays null.
        if (Build.VERSION.SDK_INT >= 16) {
            try {
                field = MNGNativeObject.class.getDeclaredField("mNativeObjectListener");
                field.setAccessible(true);
            } catch (Throwable e) {
                // ignore
            }
        }
        sMNGNativeObject_mNativeObjectListener = field;
    }

}
