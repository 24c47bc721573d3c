package de.evlator.gong.model;

import android.os.Handler;
import android.os.Looper;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import de.evlator.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * App-wide settings that a remote configuration may override. The app creates one subclass
 * instance at start; it becomes the shared instance. The remote configuration starts from the
 * app's defaults (res/xml/remote_config_defaults.xml); its values are read once the instance is
 * complete. Without remote configuration (aFirebaseRemoteConfig null) the built-in values stay.
 */
public abstract class AbstractAppConfig
{
	private static AbstractAppConfig sInstance;

	protected FirebaseRemoteConfig aFirebaseRemoteConfig;

	private String aPrivacyUrl;
	private String aImprintUrl;
	private int aMinGallerySizeToShowAd = 4;
	private JSONObject aCustomAdOverrides;
	/**
	 * The ad layer's configuration as last read, or null.
	 */
	protected JSONObject aAdLayerConfig;

	protected AbstractAppConfig()
	{
		sInstance = this;
		aFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
		aFirebaseRemoteConfig.setDefaultsAsync(de.gong.base.R.xml.remote_config_defaults);
		// the subclass's fields exist only after this constructor
		new Handler(Looper.getMainLooper()).post(this::readAdConfig);
	}

	public static AbstractAppConfig getInstance()
	{
		return sInstance;
	}

	/**
	 * Reads the values from the remote configuration; a missing or unreadable value keeps the
	 * current one.
	 */
	public void readAdConfig()
	{
		if (aFirebaseRemoteConfig == null)
		{
			return;
		}
		aPrivacyUrl = selectNotEmpty(aFirebaseRemoteConfig.getString("privacy_url"), aPrivacyUrl);
		aImprintUrl = selectNotEmpty(aFirebaseRemoteConfig.getString("imprint_url"), aImprintUrl);
		try
		{
			final String lSize = aFirebaseRemoteConfig.getString("min_gallery_size_to_show_ad");
			if (lSize != null && lSize.length() > 0)
			{
				aMinGallerySizeToShowAd = Integer.parseInt(lSize.trim());
			}
			final String lOverrides = aFirebaseRemoteConfig.getString("custom_ad_overrides");
			if (lOverrides != null && lOverrides.length() > 0)
			{
				aCustomAdOverrides = new JSONObject(lOverrides);
			}
		}
		catch (final Throwable e)
		{
			Log.e(this, e);
		}
	}

	/**
	 * Reads the configuration of the ad layer (a JSON object); unreadable text keeps the current
	 * one.
	 */
	protected void readAdLayerConfig(final String pConfig)
	{
		if (pConfig == null || pConfig.length() == 0)
		{
			return;
		}
		try
		{
			aAdLayerConfig = new JSONObject(pConfig);
		}
		catch (final Throwable e)
		{
			Log.e(this, e);
		}
	}

	private static String selectNotEmpty(final String pValue, final String pFallback)
	{
		return pValue != null && pValue.length() > 0 ? pValue : pFallback;
	}

	public static String getPrivacyUrl()
	{
		return sInstance != null ? sInstance.aPrivacyUrl : null;
	}

	public static String getImprintUrl()
	{
		return sInstance != null ? sInstance.aImprintUrl : null;
	}

	/**
	 * Galleries with fewer images show no ads.
	 */
	public static int getMinGallerySizeToShowAd()
	{
		return sInstance != null ? sInstance.aMinGallerySizeToShowAd : Integer.MAX_VALUE;
	}

	/**
	 * The configured overrides of one custom ad, or null.
	 */
	public static JSONArray getOverridesForCustomAdById(final String pAdId)
	{
		final JSONObject lOverrides = sInstance != null ? sInstance.aCustomAdOverrides : null;
		return lOverrides != null ? lOverrides.optJSONArray(pAdId) : null;
	}
}
