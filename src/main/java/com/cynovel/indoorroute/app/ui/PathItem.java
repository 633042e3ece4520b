/*
 * Wraps a Data record that describes one path node: its url and id, display name, child sort and
 * list types, flags for children and properties, rating and tags. A new item holds the root node,
 * with id -1 and a url built from the class name. The root always counts as having children but
 * never offers properties or comments. Two items are equal when their Data share url and id.
 */
package com.cynovel.indoorroute.app.ui;

import android.os.Parcel;
import android.os.Parcelable;

import com.cynovel.indoorroute.app.R;
import com.cynovel.indoorroute.utils.Tools;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.Set;

/**
 * Parcels its Data part as a Gson JSON string, which createFromParcel reads back.
 */
public class PathItem implements Parcelable {
	Data m_data = new Data();

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		Gson gson = new GsonBuilder().create();
		// Only the Data part is serialized, matching what CREATOR parses.
		String string = gson.toJson(m_data);
		dest.writeString(string);

	}

    public boolean checkTag(String tag) {

        // An item with no tag set never matches any tag.
        if(m_data == null || m_data.tags == null)
            return false;

        return m_data.tags.contains(tag);
    }

	public static class Data {
		public String m_niceName = Tools.getString(R.string.drawer_menu_catalogue);

		public String m_sortType = "";
		public String listType = "";
		public long m_id = ROOT_ID;
		public String m_url = ROOT_URL;
		public boolean m_hasChildren = false;
		public boolean m_propertiesAvailable = false;
        /**
         * A negative rating, -1 by default, means comments are not offered.
         */
        public float rating = -1;

        /**
         * Null until assigned, or until parsed from JSON that contains tags.
         */
        public Set<String> tags;

        @Override
		public boolean equals(Object o) {
			if (!(o instanceof Data)) return false;
			Data d = (Data) o;
			// Name, types, flags, rating and tags play no part; only url and id count, and
			// matching references skip the equals call.
			return (d.m_url == m_url || d.m_url.equals(m_url)) && d.m_id == m_id;
		}
	}

	private static final String ROOT_URL = PathItem.class.getCanonicalName() + "_root";
	private static final long ROOT_ID = -1;

	public static PathItem createPath(Data d) {
		// Null data is rejected, so reading a parcel fails here if Gson reads back nothing.
		if (d == null) throw new IllegalStateException("Data d == null");
		PathItem pd = new PathItem();
		pd.m_data = d;
		return pd;
	}

	@Override
	public boolean equals(Object o) {
		if (o instanceof PathItem) {
			PathItem pd = (PathItem) o;
			return pd.m_data == m_data || pd.m_data.equals(m_data);
		}
		return super.equals(o);
	}

	public static final Creator<PathItem> CREATOR = new Creator<PathItem>() {
		public PathItem createFromParcel(Parcel in) {
			GsonBuilder gsonb = new GsonBuilder();
			Gson gson = gsonb.create();
			String s = in.readString();
			// Fields missing from the JSON keep Data's default values, because Gson builds the
			// object through its no-arg constructor.
			Data data = gson.fromJson(s, Data.class);
			return PathItem.createPath(data);
		}

		public PathItem[] newArray(int size) {
			return new PathItem[size];
		}
	};

	@Override
	public String toString() {
		return new GsonBuilder().setPrettyPrinting().create().toJson(m_data);
	}


    public String getListType() {
        if(m_data == null || m_data.listType == null) return "";
        return m_data.listType;
    }

    public String getNiceName() {
		return (m_data == null) ? "" : m_data.m_niceName;
	}

	public String getChildrenSortType() {
		return (m_data == null) ? "" : m_data.m_sortType;
	}

	public boolean hasChildren() {
		return isRoot() || m_data.m_hasChildren;
	}

	public boolean isPropertiesAvailable() {
		return m_data.m_propertiesAvailable && !isRoot();
	}

    public boolean isCommentsAvailable() {
        return m_data.rating >= 0 && !isRoot();
    }

    public float getRating() {
        return m_data.rating;
    }

	public boolean isRoot() {
		// The root is recognized by id alone; the url is not checked.
		return m_data.m_id == ROOT_ID;
	}

	public boolean startsWith(String ipath) {
		return m_data.m_url.startsWith(ipath);
	}

	public long getItemId() {
		return m_data.m_id;
	}

	public String getUrl() {
		return m_data.m_url;
	}
}
