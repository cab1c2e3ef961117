package com.selsabex.selsabex.stencil;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class StencilListAdapter extends BaseAdapter {

	private Context mContext;

	/**
	 * Backing list. The order of add calls fixes the row positions that getView and find use.
	 */
	private ArrayList<StencilNode> mStencilNodes;

	public StencilListAdapter(Context context) {
		mContext = context;
		mStencilNodes = new ArrayList<StencilNode>();
	}

	@Override
	public int getCount() {
		return mStencilNodes.size();
	}

	@Override
	public Object getItem(int location) {
		return mStencilNodes.get(location);
	}

	@Override
	public long getItemId(int location) {
		// Returns the id given to add, so two rows share an id if the caller passes duplicates.
		return mStencilNodes.get(location).getId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		// A recycled row already holds both text views, so a row is inflated only when none is
		// recycled.
		if (v == null) {
			LayoutInflater vi = LayoutInflater.from(mContext);
			// Android system-provided layout for list items
			v = vi.inflate(android.R.layout.simple_list_item_2, null);
		}

		Stencil stencil = mStencilNodes.get(position).getStencil();
		if (stencil != null) {

			// Android system-provided id for the first line
			TextView textView = v.findViewById(android.R.id.text1);
			if (textView != null) {
				String line1 = stencil.getLine1();
				textView.setText(line1);
			}

			// Android system-provided id for the second line
			textView = v.findViewById(android.R.id.text2);
			if (textView != null) {
				String name = stencil.getName();
				textView.setText(name);
			}
		}

		return v;
	}

	/**
	 * Neither add nor clear notifies the adapter's observers, so the list shows the change only
	 * after notifyDataSetChanged is called.
	 */
	public void add(long id, Stencil stencil) {
		mStencilNodes.add(new StencilNode(id, stencil));
	}

	public void clear() {
		mStencilNodes.clear();
	}

	public int find(String pattern) {
		int size = mStencilNodes.size();
		for (int i = 0; i < size; i++) {
			StencilNode node = mStencilNodes.get(i);
			if (node.getStencil() != null && node.getStencil().getLine1().toUpperCase().contains(pattern.toUpperCase())) {
				return i;
			}
		}
		return -1;
	}



	private class StencilNode {
		private long mId;
		private Stencil mStencil;
		public StencilNode(long id, Stencil stencil) {
			mId = id;
			mStencil = stencil;
		}
		public long getId() {
			return mId;
		}
		public Stencil getStencil() {
			return mStencil;
		}
	}	
}
