/*
 * Profile of one social account, used for list rows, JSON and parcels. Parcelling covers social
 * plus nine strings in a fixed order that CREATOR reads back identically; mac and uuid are not
 * parcelled and come back null.
 */
package com.cynovel.indoorroute.social;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.JsonWriter;

import com.cynovel.indoorroute.social.IRSocialManager.SOCIAL;

import java.io.IOException;
import java.lang.reflect.Field;

public class IRSocialAccountInfo implements Parcelable
{
	public String mac = null;
	public String uuid = null;
	public SOCIAL social = null;
	public String lastName = null;
	public String firstName = null;
	public String email = null;
	public String city = null;
	public String avatarUrl = null;
	public String phone = null;
	public String age = null;
	public String gender = null;
	public String id = null;
	
	public IRSocialAccountInfo(SOCIAL source)
	{
		super();
		social = source;
	}
	
	public boolean hasApplication()
	{
		// Besides null and empty, the literal text "null" also counts as no MAC, meaning no
		// installed app.
		return (mac != null && !mac.isEmpty() && !mac.equals("null"));
	}
	
	public String fullName()
	{
		String ret;
		
		if (firstName != null && lastName != null)
			ret = new StringBuilder(firstName).append(" ").append(lastName).toString();
		else if (firstName != null)
			ret = firstName;
		else if (lastName != null)
			ret = lastName;
		else
			ret = null;
		
		return ret;
	}
	
	public String formatPublicName()
	{
		// Unlike fullName, null parts appear as the text "null": lastName null and firstName "Ann"
		// give "null Ann".
		return "" + lastName + " " + firstName;
	}
	
	@Override
	public String toString()
	{
		return "IRSocialAccountInfo {name: " + fullName() + " email: " + email + " avatar: " + avatarUrl
			+ "}";
	}
	
	public void toJson(JsonWriter wr) throws IOException, IllegalAccessException
	{
		wr.beginObject();
		// getFields also returns public statics such as CREATOR and the enum field social, but
		// only non-null String values are written, so those are skipped.
		for (Field f : getClass().getFields())
		{
			String fName = f.getName();
			Object val = f.get(this);
			
			if (val == null || !(val instanceof String))
				continue;
			wr.name(fName).value((String) val);
		}
		wr.endObject();
	}
	
	// ////////////////////////////////////////////////////////
	// Parcelable implementations
	
	@Override
	public int describeContents()
	{
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		// The write order must match createFromParcel field for field; changing one without the
		// other shifts every later value.
		dest.writeSerializable(social);
		dest.writeString(firstName);
		dest.writeString(lastName);
		dest.writeString(email);
		dest.writeString(city);
		dest.writeString(phone);
		dest.writeString(avatarUrl);
		dest.writeString(age);
		dest.writeString(gender);
		dest.writeString(id);
	}
	
	public static final Parcelable.Creator<IRSocialAccountInfo> CREATOR = new Parcelable.Creator<IRSocialAccountInfo>()
	{
		@Override
		public IRSocialAccountInfo createFromParcel(Parcel in)
		{
			IRSocialAccountInfo info = new IRSocialAccountInfo((SOCIAL) in.readSerializable());
			info.firstName = in.readString();
			info.lastName = in.readString();
			info.email = in.readString();
			info.city = in.readString();
			info.phone = in.readString();
			info.avatarUrl = in.readString();
			info.age = in.readString();
			info.gender = in.readString();
			info.id = in.readString();
			return info;
		}
		
		@Override
		public IRSocialAccountInfo[] newArray(int size)
		{
			return new IRSocialAccountInfo[size];
		}
	};
}
