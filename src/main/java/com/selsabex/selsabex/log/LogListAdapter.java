/*
 * Feeds a list view with PrintLog entries kept in insertion order, each paired with a
 * caller-supplied id for getItemId. Each row is inflated from log_item and filled with the entry's
 * two lines, copy count, name and printed date, the date shown as day-month-year with no time.
 * find scans first lines only. add and clear leave calling notifyDataSetChanged to the caller.
 */
package com.selsabex.selsabex.log;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.selsabex.selsabex.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class LogListAdapter extends BaseAdapter {

	private ArrayList<LogNode> mLogNodes;
    private Context            mContext;

	public LogListAdapter(Context context) {
		mContext = context;
		mLogNodes = new ArrayList<LogNode>();
	}

	/**
	 * Pairs a log entry with the id given to add, which may differ from the entry's own getId.
	 */
	private class LogNode {
		
		private long      mId;
		private PrintLog  mLog;
		
		public LogNode(long id, PrintLog log) {
			mId     = id;
			mLog = log;
		}

		public long getId() {
			return mId;
		}

		public PrintLog getLog() {
			return mLog;
		}
	}

	@Override
	public int getCount() {
		return mLogNodes.size();
	}

	@Override
	public Object getItem(int location) {
		return mLogNodes.get(location);
	}

	@Override
	public long getItemId(int location) {
		return mLogNodes.get(location).getId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		View v = convertView;
		
		// Inflation happens only when there is no recycled row to reuse.
		if (v == null) {
			LayoutInflater vi = LayoutInflater.from(mContext);
			v = vi.inflate(R.layout.log_item, null);
		}
		
		PrintLog log = mLogNodes.get(position).getLog();
		
		// With a null entry the row is returned unchanged, so a recycled view shows the previous
		// entry's values.
		if (log != null) {
			TextView line1View = v.findViewById(R.id.line1);
			// Each view is looked up and filled only if log_item contains it, so a missing id is
			// skipped rather than failing.
			if (line1View != null) {
				String line1 = log.getLine1();
				line1View.setText(line1);
			}
			TextView line2View = v.findViewById(R.id.line2);
			if (line2View != null) {
				String line2 = log.getLine2();
				line2View.setText(line2);
			}
			TextView copiesView = v.findViewById(R.id.copies);
			if (copiesView != null) {
				// The int count is converted to text, because an int passed to setText would be
				// taken as a resource id.
				String copies = String.valueOf(log.getCopies());
				copiesView.setText(copies);
			}
			TextView nameView = v.findViewById(R.id.name);
			if (nameView != null) {
				String name = log.getName();
				nameView.setText(name);
			}
			TextView printedView = v.findViewById(R.id.printed);
			if (printedView != null) {
				// A new formatter is made on every bind; it uses the default locale and time zone.
				SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy");
				String printed = sdf.format(log.getPrintedDate());
				printedView.setText(printed);
			}
		}
		
		return v;
	}
	 
	public void add(long id, PrintLog log) {
		mLogNodes.add(new LogNode(id, log));
	}
	
	public void clear() {
		mLogNodes.clear();
	}
	
	// Returns the position of the first entry whose first line contains the pattern, ignoring case, or -1.
	public int find(String pattern) {
		// For example, the pattern "ord" matches the first line "Order 12". An empty pattern
		// returns 0 for any non-empty list.
		int       position;
	    int       count;
		LogNode node;
		
		count = mLogNodes.size();
		for (position = 0; position < count; position++) {
			node = mLogNodes.get(position);
			if (node.getLog().getLine1().toUpperCase().contains(pattern.toUpperCase())) return position;
		}
		
		return -1;
	}	
}
