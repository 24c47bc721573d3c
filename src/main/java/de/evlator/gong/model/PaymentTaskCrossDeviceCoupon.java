/*
 * Reads a JSON reply to a coupon check and keeps its outcome for callers to query after
 * processing. A boolean "state" of true records success and parses the coupon from the same
 * object, and false records a rejection. Anything else, including unparsable JSON, puts the task
 * into FailureProcessing. The "msg" text is kept whenever it could be read. A static helper turns
 * a string into a lowercase hex MD5 digest.
 */
package de.evlator.gong.model;

import de.evlator.io.StreamUtil;
import de.evlator.net.http.HttpClientTask;
import de.evlator.net.http.HttpClientTaskState;
import de.evlator.util.JSONUtils;
import de.evlator.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;
import org.json.JSONObject;

class PaymentTaskCrossDeviceCoupon extends HttpClientTask
{

  private static final String JSON_PROP_MSG = "msg";

  private static final String JSON_PROP_STATE = "state";

  private CrossDeviceCoupon aOutCoupon;

  private String aOutMessage;

  private Boolean aOutState;
  
  public static final String MD5_CHECK = "Das ist ein, in Klammern 1, evlator geprüfter Ergänzungs-Code!";

  @Override
  public void onProcess(InputStream pInputStream) throws IOException
  {
    JSONException aException = null;
    String aResponse = null;
    try
    {
      aResponse = StreamUtil.getContent(pInputStream);
      final JSONObject aJSONObject = new JSONObject(aResponse);
      aOutMessage = JSONUtils.optString(aJSONObject, JSON_PROP_MSG);
      final Object aState = aJSONObject.opt(JSON_PROP_STATE);
      // A string value such as "true" matches neither branch and ends as a processing failure.
      if (aState == Boolean.TRUE)
      {
        aOutState = Boolean.TRUE;
        // The coupon can still be null here when the object lacks coupon fields, because
        // fromObjectNoThrow logs and returns null.
        aOutCoupon = CrossDeviceCoupon.fromObjectNoThrow(aJSONObject);
        return;
      }
      else if (aState == Boolean.FALSE)
      {
        aOutState = Boolean.FALSE;
        return;
      }
    }
    catch (JSONException e)
    {
      aException = e;
      Log.e(this, e);
    }
    // missing or invalid state
    setErrorState(HttpClientTaskState.FailureProcessing, aException, aResponse);
    // A message read alongside a missing or invalid state is kept; the fallback applies only when
    // none was read.
    if (aOutMessage == null)
      aOutMessage = "Es ist ein Fehler bei der Überprüfung aufgetreten";
  }

  public CrossDeviceCoupon getCoupon()
  {
    return aOutCoupon;
  }

  public String getMessage()
  {
    return aOutMessage;
  }
  
  public static String getMD5Checksume(final String pData)
  {
    try
    {
      final MessageDigest aDigest = MessageDigest.getInstance("MD5");
      // getBytes uses the platform default charset, so non-ASCII input hashes according to that
      // encoding.
      aDigest.update(pData.getBytes());
      final byte[] aBin = aDigest.digest();

      String aHex = "";
      for (final byte b : aBin)
      {
        // Masking with 0xFF turns signed bytes into 0..255, and the padding keeps two digits per
        // byte, e.g. 0x0A becomes "0a" rather than "a".
        String aHx = Integer.toHexString(b & 0xFF);
        while (aHx.length() < 2)
          aHx = "0" + aHx;

        aHex += aHx;
      }
      return aHex;
    }
    catch (final NoSuchAlgorithmException e)
    {
      e.printStackTrace();
    }
    return "";
  }

}
