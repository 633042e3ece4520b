/*
 * Keeps a list adapter's rows in sync with a JSON feed at one URL, and keeps the last response
 * that changed the rows so they can show before the network answers. init records the URL, parses
 * the copy kept in shared preferences under that URL and calls refresh. refresh downloads the feed
 * with AQuery and parses it, then saves the raw text and notifies the list only when parceTitles
 * reports a change. Rows live in a SparseArray whose keys are the positions 0 to size minus 1, and
 * getItem and getView look them up directly.
 */
package com.cynovel.indoorroute.app.newsfeed;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.cynovel.indoorroute.app.R;
import com.cynovel.indoorroute.app.ui.RefreshMenuHandler;
import com.cynovel.indoorroute.utils.Tools;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewsAdapter extends BaseAdapter {
	public interface Listener {
		/**
		 * Receives the adapter's own m_titles array after every successful parse, whether or not
		 * anything changed.
		 */
		void onUpdated(NewsAdapter a, SparseArray<Title> titles);

		void onFailUpdate(NewsAdapter a);
	}

	protected final Context m_ctx;
	protected DateFormat m_dateFormatter = DateFormat.getDateInstance();
	protected SparseArray<Title> m_titles = new SparseArray<NewsAdapter.Title>();
	/**
	 * Serves both as the download address and as the shared-preferences key of the cached
	 * response.
	 */
	private String m_lastUrl;

	public void refresh(final Listener updateListener) {
		// Turns the refresh indicator on before the request and off first thing in the callback,
		// whatever the outcome.
		RefreshMenuHandler.notify(true);
		new AQuery(m_ctx).ajax(m_lastUrl, String.class,
				new AjaxCallback<String>() {
					@Override
					public void callback(String url, String object,
							AjaxStatus status) {
						RefreshMenuHandler.notify(false);
						// No body arrived, so the rows stay as they were and only the listener
						// hears of it.
						if (object == null) {
							if (updateListener != null) {
								updateListener.onFailUpdate(NewsAdapter.this);
							}
							return;
						}
						try {
							JSONArray jArr = new JSONArray(object);
							boolean updated = parceTitles(jArr);
							if (updateListener != null) {
								updateListener.onUpdated(NewsAdapter.this,
										m_titles);
							}
							if (updated) {
								Tools.getSharedPreferences().edit()
										.putString(m_lastUrl, object).apply();
								notifyDataSetChanged();
							}
						} catch (Exception e) {
							e.printStackTrace();
							// parceTitles may have replaced some positions before throwing, so the
							// list is still told to redraw.
							notifyDataSetChanged();
							if (updateListener != null) {
								updateListener.onFailUpdate(NewsAdapter.this);
							}
						}
					}
				});
	}

	public void init(String url, Listener updateListener) {
		m_lastUrl = url;
		if (Tools.isEmpty(url)) {
			return;
		}
		// A bad cached copy is only logged; refresh still runs and can replace it.
		String oldData = Tools.getSharedPreferences().getString(url, null);
		if (oldData != null) {
			try {
				JSONArray oldJArray = new JSONArray(oldData);
				if (parceTitles(oldJArray)) {
					notifyDataSetChanged();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		refresh(updateListener);
	}

	/**
	 * Returns true if something changed
	 */
	protected boolean parceTitles(JSONArray jArray) throws JSONException,
			ParseException {
		boolean changed = false;
		SimpleDateFormat dtFormatter = new SimpleDateFormat("dd / MM / yyyy");
		for (int i = 0; i < jArray.length(); ++i) {
			Title t = new Title();
			JSONObject jO = jArray.getJSONObject(i);
			t.title = jO.getString("title");
			t.bodyLink = jO.getString("body");
			t.url = jO.getString("link");
			String date = jO.getString("date");
			t.timeBegin = dtFormatter.parse(date);
			// Only positions whose Title differs are replaced. With five old rows and three new
			// entries, keys 4 and 3 are then removed below.
			Title oldTitle = m_titles.get(i);
			if (oldTitle == null || !oldTitle.equals(t)) {
				m_titles.put(i, t);
				changed = true;
			}
		}

		if (jArray.length() < m_titles.size()) {
			// remove from the end, since each removal shrinks the array
			for (int j = m_titles.size() - 1; j >= jArray.length(); --j) {
				m_titles.remove(j);
				changed = true;
			}
		}

		return changed;
	}

	public NewsAdapter(Context ctx) {
		m_ctx = ctx;
	}

	@Override
	public int getCount() {
		return m_titles.size();
	}

	@Override
	public Object getItem(int position) {
		return m_titles.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder vh;
		if (convertView == null || convertView.getTag() == null
				|| !(convertView.getTag() instanceof ViewHolder)) {
			convertView = View.inflate(m_ctx,
					R.layout.fragment_newsfeed_list_item, null);
			vh = new ViewHolder();
			convertView.setTag(vh);

			vh.title = (TextView) convertView
					.findViewById(R.id.tv_newsfeed_item_title);
			vh.date = (TextView) convertView
					.findViewById(R.id.tv_newsfeed_item_date);
		} else {
			vh = (ViewHolder) convertView.getTag();
		}

		Title listTitle = m_titles.get(position);
		AQuery aq = new AQuery(convertView);
		aq.id(vh.title).text(listTitle.title);
		// Dates show in the device's default date format.
		aq.id(vh.date).text(m_dateFormatter
				.format(listTitle.timeBegin));

		return convertView;
	}

	/**
	 * Row data. Parsed feeds compare rows with equals across all five fields, treating two nulls
	 * as equal, to decide whether a position changed.
	 */
	public static class Title implements Parcelable {
		public static final Parcelable.Creator<Title> CREATOR = new Parcelable.Creator<NewsAdapter.Title>() {
			@Override
			public Title createFromParcel(Parcel source) {
				return new Title(source);
			}

			@Override
			public Title[] newArray(int size) {
				return new Title[size];
			}
		};
		String title;
		String url;
		String bodyLink;
		Date timeBegin;
		Date timeEnd;

		@Override
		public boolean equals(Object o) {
			if (!(o instanceof Title)) {
				return false;
			}
			Title t = (Title) o;
			return _cmp(this.bodyLink, t.bodyLink) && _cmp(this.title, t.title)
					&& _cmp(this.url, t.url)
					&& _cmp(this.timeBegin, t.timeBegin)
					&& _cmp(this.timeEnd, t.timeEnd);
		}

		protected boolean _cmp(Object o1, Object o2) {
			return o1 == null && o2 == null
					|| (o1 != null && o2 != null && o1.equals(o2));
		}

		public Title() {
		}

		/**
		 * Reads fields in the exact order writeToParcel writes them; changing one order without
		 * the other mixes up the fields.
		 */
		public Title(Parcel in) {
			bodyLink = in.readString();
			title = in.readString();
			url = in.readString();
			timeBegin = (Date) in.readSerializable();
			timeEnd = (Date) in.readSerializable();
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeString(bodyLink);
			dest.writeString(title);
			dest.writeString(url);
			dest.writeSerializable(timeBegin);
			dest.writeSerializable(timeEnd);
		}
	}

	private class ViewHolder {
		TextView title;
		TextView date;
	}
}
