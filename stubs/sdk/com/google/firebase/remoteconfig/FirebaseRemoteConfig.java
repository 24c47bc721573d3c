// Stand-in for the remote configuration client of the Firebase SDK, which Maven Central does not
// serve. Only the members the app calls. This build has no remote configuration service: the values
// are the app's in-app defaults, an XML resource of <defaultsMap><entry><key/><value/></entry></defaultsMap>
// read from the running application (the SDK, too, finds the application by itself).
package com.google.firebase.remoteconfig;

import android.content.Context;
import android.content.res.XmlResourceParser;

import java.util.HashMap;
import java.util.Map;

public class FirebaseRemoteConfig
{
	private static FirebaseRemoteConfig sInstance;

	private final Map<String, String> mDefaults = new HashMap<>();

	private FirebaseRemoteConfig()
	{
	}

	public static synchronized FirebaseRemoteConfig getInstance()
	{
		if (sInstance == null)
		{
			sInstance = new FirebaseRemoteConfig();
		}
		return sInstance;
	}

	/**
	 * Takes the defaults from the XML resource; an unreadable resource leaves them as they are.
	 */
	public void setDefaultsAsync(int pResourceId)
	{
		final Map<String, String> lDefaults = new HashMap<>();
		try (XmlResourceParser lParser = application().getResources().getXml(pResourceId))
		{
			String lTag = null, lKey = null, lValue = null;
			for (int lEvent = lParser.getEventType(); lEvent != XmlResourceParser.END_DOCUMENT; lEvent = lParser.next())
			{
				if (lEvent == XmlResourceParser.START_TAG)
				{
					lTag = lParser.getName();
				}
				else if (lEvent == XmlResourceParser.TEXT)
				{
					if ("key".equals(lTag))
					{
						lKey = lParser.getText().trim();
					}
					else if ("value".equals(lTag))
					{
						lValue = lParser.getText();
					}
				}
				else if (lEvent == XmlResourceParser.END_TAG)
				{
					if ("entry".equals(lParser.getName()) && lKey != null)
					{
						lDefaults.put(lKey, lValue != null ? lValue : "");
						lKey = null;
						lValue = null;
					}
					lTag = null;
				}
			}
		}
		catch (Exception e)
		{
			return;
		}
		synchronized (mDefaults)
		{
			mDefaults.putAll(lDefaults);
		}
	}

	/**
	 * The value stored under pKey; "" when there is none.
	 */
	public String getString(String pKey)
	{
		synchronized (mDefaults)
		{
			final String lValue = mDefaults.get(pKey);
			return lValue != null ? lValue : "";
		}
	}

	private static Context application() throws ReflectiveOperationException
	{
		return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
	}
}
