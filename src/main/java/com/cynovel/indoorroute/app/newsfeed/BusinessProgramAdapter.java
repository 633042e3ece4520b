/*
 * Turns a JSON list of timed events into list rows grouped by day and renders them. parceTitles
 * parses every entry, sorts the entries by start time, then writes them into the inherited
 * m_titles by position, placing a header row before each day's first event. A header is a Title
 * with a null title and the timeBegin of its day's first event. getItemViewType and getView use
 * that null title to choose between showing the day and showing the event details.
 */
package com.cynovel.indoorroute.app.newsfeed;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cynovel.indoorroute.app.R;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BusinessProgramAdapter extends NewsAdapter {
	public BusinessProgramAdapter(Context ctx) {
		super(ctx);
	}

	private DateFormat m_timeFormatter = new SimpleDateFormat("HH:mm");

	/**
	 * Mutable counter shared with _registerTitle so the next write position carries over from one
	 * call to the next; it ends at the number of rows written, headers included.
	 */
	class LastIndexHolder {
		int lastIndex = 0;
	}

	/**
	 * Returns true if something changed
	 */
	@Override
	protected boolean parceTitles(JSONArray jArray) throws JSONException,
			ParseException {
		// Each entry's date is joined to its start or end by one space before parsing. A
		// JSONException or ParseException here leaves m_titles untouched, since nothing is stored
		// until every entry has parsed.
		SimpleDateFormat dtFormatter = new SimpleDateFormat("dd-MM-yyyy HH:mm");
		ArrayList<Title> temp = new ArrayList<NewsAdapter.Title>();

		for (int i = 0; i < jArray.length(); ++i) {
			Title t = new Title();
			JSONObject jO = jArray.getJSONObject(i);
			t.title = jO.getString("title");
			t.bodyLink = jO.getString("uri");
			t.url = jO.getString("address");
			String date = jO.getString("date");
			t.timeBegin = dtFormatter.parse(date + ' ' + jO.getString("start"));
			t.timeEnd = dtFormatter.parse(date + ' ' + jO.getString("end"));
			temp.add(t);
		}

		// Sorting puts each day's events next to each other, so the pass below opens only one
		// header per day.
		Collections.sort(temp, new Comparator<NewsAdapter.Title>() {
			@Override
			public int compare(Title lhs, Title rhs) {
				return lhs.timeBegin.compareTo(rhs.timeBegin);
			}
		});

		if (temp.size() == 0) {
			boolean result = false;
			if (m_titles.size() != 0) {
				result = true;
			}
			m_titles.clear();
			return result;
		}

		boolean changed = false;
		LastIndexHolder lastIndexHolder = new LastIndexHolder();
		DateFormat dateFormatter = DateFormat.getDateInstance();

		String lastDateStr = null;
		for (Title title : temp) {

			String dateStr = dateFormatter.format(title.timeBegin);
			if (!dateStr.equals(lastDateStr)) {
				// Example: events A and B on one day and C on the next give rows 0 header, 1 A, 2
				// B, 3 header, 4 C, leaving lastIndex at 5.
				Title titleHeader = new Title();
				titleHeader.timeBegin = title.timeBegin;
				if (_registerTitle(titleHeader, lastIndexHolder)) {
					changed = true;
				}
				lastDateStr = dateStr;
			}

			if (_registerTitle(title, lastIndexHolder)) {
				changed = true;
			}
		}

		// With seven old rows and lastIndex 5, rows 6 and 5 are leftovers and get dropped.
		if (lastIndexHolder.lastIndex < m_titles.size()) {
			// remove from the end, since each removal shrinks the array
			for (int j = m_titles.size() - 1; j >= lastIndexHolder.lastIndex; --j) {
				m_titles.remove(j);
				changed = true;
			}
		}

		return changed;
	}

	/**
	 * Writes t at the current position unless an equal Title is already there, and advances the
	 * position either way; an unused position reads as null and counts as a change.
	 */
	private boolean _registerTitle(Title t, LastIndexHolder lasIndexHolder) {
		boolean changed = true;

		Title lastTitle = m_titles.get(lasIndexHolder.lastIndex);
		if (lastTitle != null && lastTitle.equals(t)) {
			changed = false;
		} else {
			m_titles.put(lasIndexHolder.lastIndex, t);
		}
		++lasIndexHolder.lastIndex;

		return changed;
	}

	@Override
	public int getItemViewType(int position) {
		Title t = m_titles.get(position);
		return t.title == null ? 0 : 1;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (getItemViewType(position) == 0) {
			TextView header;
			// Two view types are declared, so a recycled view here came from the header layout and
			// the cast holds.
			if (convertView == null) {
				header = (TextView) View.inflate(m_ctx,
						R.layout.fragment_business_program_list_item_header,
						null);
			} else {
				header = (TextView) convertView;
			}
			String timeStr = m_dateFormatter
					.format(m_titles.get(position).timeBegin);
			header.setText(timeStr);

			return header;
		}

		ViewHolder vh;
		if (convertView == null || convertView.getTag() == null
				|| !(convertView.getTag() instanceof ViewHolder)) {
			convertView = View.inflate(m_ctx,
					R.layout.fragment_business_program_list_item, null);
			vh = new ViewHolder();
			convertView.setTag(vh);

			vh.tvTitle = (TextView) convertView
					.findViewById(R.id.tv_bprog_title);
			vh.tvDescr = (TextView) convertView
					.findViewById(R.id.tv_bprog_descr);
			vh.tvBegin = (TextView) convertView
					.findViewById(R.id.tv_bprog_begin);
			vh.tvEnd = (TextView) convertView.findViewById(R.id.tv_bprog_end);

		} else {
			vh = (ViewHolder) convertView.getTag();
		}

		Title t = m_titles.get(position);
		vh.tvTitle.setText(t.title);
		vh.tvDescr.setText(t.url);
		vh.tvBegin.setText(m_timeFormatter.format(t.timeBegin));
		vh.tvEnd.setText(m_timeFormatter.format(t.timeEnd));

		return convertView;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	class ViewHolder {
		TextView tvTitle;
		TextView tvDescr;
		TextView tvBegin;
		TextView tvEnd;
	}
}
