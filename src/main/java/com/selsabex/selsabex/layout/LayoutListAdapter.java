/*
 * Feeds a list view with Layout entries kept in insertion order, each paired with a
 * caller-supplied long id that getItemId returns. Each row uses the platform two-line item, with
 * the name above the details. add and clear change the backing list without calling
 * notifyDataSetChanged, so a caller changing a shown list has to call it.
 */
package com.selsabex.selsabex.layout;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.selsabex.selsabex.R;

import java.util.ArrayList;

public class LayoutListAdapter extends BaseAdapter {

	private ArrayList<LayoutNode> mLayoutNodes;
    private Context               mContext;

	public LayoutListAdapter(Context context) {
		mContext = context;
		mLayoutNodes = new ArrayList<LayoutNode>();
	}

	/**
	 * Pairs a layout with the id given to add, which may differ from the layout's own getId.
	 */
	private class LayoutNode {
		
		private long   mId;
		private Layout mLayout;
		
		public LayoutNode(long id, Layout layout) {
			mId     = id;
			mLayout = layout;
		}

		public long getId() {
			return mId;
		}

		public Layout getLayout() {
			return mLayout;
		}
	}

	@Override
	public int getCount() {
		return mLayoutNodes.size();
	}

	@Override
	public Object getItem(int location) {
		return mLayoutNodes.get(location);
	}

	@Override
	public long getItemId(int location) {
		return mLayoutNodes.get(location).getId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		View v = convertView;
		
		// Inflation happens only when there is no recycled row to reuse, and it passes a null
		// parent.
		if (v == null) {
			LayoutInflater vi = LayoutInflater.from(mContext);
			v = vi.inflate(android.R.layout.simple_list_item_2, null);
		}
		
		Layout layout = mLayoutNodes.get(position).getLayout();
		
		// With a null layout the row is returned untouched, so a recycled view keeps the previous
		// entry's text.
		if (layout != null) {
			TextView text1View = v.findViewById(android.R.id.text1);
			if (text1View != null) {
				String name = layout.getName();
				text1View.setText(name);
				text1View.setTextAppearance(mContext, R.style.instaTheme);
			}
			TextView text2View = v.findViewById(android.R.id.text2);
			if (text2View != null) {
				String details = layout.getDetails();
				text2View.setText(details);
				text2View.setTextAppearance(mContext, R.style.instaTheme);
			}
		}
		
		return v;
	}
	 
	public void add(long id, Layout layout) {
		mLayoutNodes.add(new LayoutNode(id, layout));
	}
	
	public void clear() {
		mLayoutNodes.clear();
	}
	
	// Returns the position of the first layout whose name contains the pattern, ignoring case, or -1.
	public int find(String pattern) {
		// For example, the pattern "ab" matches the name "Cable" because "CABLE" contains "AB". An
		// empty pattern matches the first entry of any non-empty list, returning 0.
		int        i;
	    int        size;
		LayoutNode node;
		
		size = mLayoutNodes.size();
		for (i = 0; i < size; i++) {
			node = mLayoutNodes.get(i);
			if (node.getLayout().getName().toUpperCase().contains(pattern.toUpperCase())) return i;
		}
		
		return -1;
	}	
}
