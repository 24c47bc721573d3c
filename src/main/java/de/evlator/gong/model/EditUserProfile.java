package de.evlator.gong.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Editable copy of the logged-in user's profile. Setters change only the edit values; isDirty()
 * compares them with the values the copy was made from, and reset() drops the edits.
 */
public class EditUserProfile
{
	private static final String[] KEYS = {"username", "email", "isMale", "firstName", "lastName", "address", "zip", "city", "phone", "birthday", "password"};
	private static final int USERNAME = 0, EMAIL = 1, IS_MALE = 2, FIRST_NAME = 3, LAST_NAME = 4, ADDRESS = 5, ZIP = 6, CITY = 7, PHONE = 8,
			BIRTHDAY = 9, PASSWORD = 10;

	private final String[] mOriginal;
	private final String[] mValues;

	/**
	 * Starts from the profile stored as JSON (keys as in toJSONObject); missing keys stay null.
	 */
	public EditUserProfile(final JSONObject pProfile)
	{
		mOriginal = new String[KEYS.length];
		for (int i = 0; i < KEYS.length; i++)
		{
			mOriginal[i] = pProfile == null || pProfile.isNull(KEYS[i]) ? null : pProfile.optString(KEYS[i]);
		}
		mValues = mOriginal.clone();
	}

	public JSONObject toJSONObject() throws JSONException
	{
		final JSONObject lObject = new JSONObject();
		for (int i = 0; i < KEYS.length; i++)
		{
			lObject.put(KEYS[i], mValues[i]);
		}
		return lObject;
	}

	/**
	 * A form field holds no null: an empty value equals a missing one.
	 */
	public boolean isDirty()
	{
		for (int i = 0; i < KEYS.length; i++)
		{
			if (!(mOriginal[i] == null ? "" : mOriginal[i]).equals(mValues[i] == null ? "" : mValues[i]))
			{
				return true;
			}
		}
		return false;
	}

	public void reset()
	{
		System.arraycopy(mOriginal, 0, mValues, 0, KEYS.length);
	}

	/**
	 * A new password needs the same repeat; false on a mismatch, with nothing changed. Two null
	 * values keep the current password.
	 */
	public boolean setPassword(final String pPassword, final String pPasswordRepeat)
	{
		if (pPassword == null ? pPasswordRepeat != null : !pPassword.equals(pPasswordRepeat))
		{
			return false;
		}
		if (pPassword != null)
		{
			mValues[PASSWORD] = pPassword;
		}
		return true;
	}

	public String getUsername()
	{
		return mValues[USERNAME];
	}

	public String getEmail()
	{
		return mValues[EMAIL];
	}

	public String getIsMale()
	{
		return mValues[IS_MALE];
	}

	public void setIsMale(final String pIsMale)
	{
		mValues[IS_MALE] = pIsMale;
	}

	public String getFirstName()
	{
		return mValues[FIRST_NAME];
	}

	public void setFirstName(final String pFirstName)
	{
		mValues[FIRST_NAME] = pFirstName;
	}

	public String getLastName()
	{
		return mValues[LAST_NAME];
	}

	public void setLastName(final String pLastName)
	{
		mValues[LAST_NAME] = pLastName;
	}

	public String getAddress()
	{
		return mValues[ADDRESS];
	}

	public void setAddress(final String pAddress)
	{
		mValues[ADDRESS] = pAddress;
	}

	public String getZip()
	{
		return mValues[ZIP];
	}

	public void setZip(final String pZip)
	{
		mValues[ZIP] = pZip;
	}

	public String getCity()
	{
		return mValues[CITY];
	}

	public void setCity(final String pCity)
	{
		mValues[CITY] = pCity;
	}

	public String getPhone()
	{
		return mValues[PHONE];
	}

	public void setPhone(final String pPhone)
	{
		mValues[PHONE] = pPhone;
	}

	public String getBirthday()
	{
		return mValues[BIRTHDAY];
	}

	public void setBirthday(final String pBirthday)
	{
		mValues[BIRTHDAY] = pBirthday;
	}
}
