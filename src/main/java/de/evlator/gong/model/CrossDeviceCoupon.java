/*
 * Holds one coupon code with its remaining redemption count and an expiry time, read from a JSON
 * object with "coupon" and "count" keys. The JSON constructor leaves the expiry at zero; it
 * changes only through setExpireTime. fromObjectNoThrow logs a parse failure and returns null
 * instead of throwing.
 */
package de.evlator.gong.model;

import de.evlator.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public final class CrossDeviceCoupon
{

  private static final String PROP_COUPON = "coupon";

  private static final String PROP_REDEEMABLE = "count";

  private static final String PROP_EXPIRE_TIME = "expireTime";

  /**
   * Shared zero-length array, usable as a non-null result when there are no coupons.
   */
  public static final CrossDeviceCoupon[] EMPTY = {};

  private String aCoupon;

  private long aExpireTime;

  private int aRedeemableCount;

  private CrossDeviceCoupon(final String pCoupon, final long pExpireTime, final int pRedeemableCount)
  {
    super();
    aCoupon = pCoupon;
    aExpireTime = pExpireTime;
    aRedeemableCount = pRedeemableCount;
  }

  protected CrossDeviceCoupon(JSONObject pObject) throws JSONException
  {
    super();
    aCoupon = pObject.getString(PROP_COUPON);
    // getString and getInt throw JSONException when their key is missing, and getInt also when the
    // value cannot be read as a number.
    aRedeemableCount = pObject.getInt(PROP_REDEEMABLE);
  }

  static public CrossDeviceCoupon fromObject(JSONObject pObject) throws JSONException
  {
    return new CrossDeviceCoupon(pObject);
  }

  static public CrossDeviceCoupon fromObjectNoThrow(JSONObject pObject)
  {
    try
    {
      return fromObject(pObject);
    }
    catch (JSONException e)
    {
      Log.e(CrossDeviceCoupon.class, e);
      return null;
    }
  }

  public String getCoupon()
  {
    return aCoupon;
  }

  public long getExpireTime()
  {
    return aExpireTime;
  }

  public void setExpireTime(long pExpireTime)
  {
    aExpireTime = pExpireTime;
  }

  public int getRedeemableCount()
  {
    return aRedeemableCount;
  }

}
