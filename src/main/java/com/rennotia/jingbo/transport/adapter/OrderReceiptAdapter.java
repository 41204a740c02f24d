/*
 * Shows a list of Drawable receipt images as uniformly sized, center-cropped thumbnails. The
 * screen width is read once in the constructor, and each newly inflated cell is sized from it.
 */
package com.rennotia.jingbo.transport.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.rennotia.jingbo.transport.R;

import java.util.List;

public class OrderReceiptAdapter extends BaseAdapter {

	private List<Drawable> images;
	private int layout;
	private LayoutInflater inflater;
	private Context context;
	private int width;

	public OrderReceiptAdapter(Context context, List<Drawable> images,
			int layout, LayoutInflater inflater) {
		super();
		this.context = context;
		this.images = images;
		this.layout = layout;
		this.inflater = inflater;

		WindowManager wm = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		// Read once here, so all cells use this width for the life of the adapter.
		width = wm.getDefaultDisplay().getWidth();
	}

	@Override
	public int getCount() {
		return images.size();
	}

	@Override
	public Object getItem(int position) {
		return images.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ImageView imageview = null;
		if (convertView == null) {
			View v = inflater.inflate(layout, null);
			imageview = (ImageView) v
					.findViewById(R.id.receipt_image);
			// Cells are a quarter of the screen wide with a 4:5 width-to-height ratio; for
			// example, a width of 1080 gives 270 by 337, with the height truncated by integer
			// division.
			imageview.setLayoutParams(new AbsListView.LayoutParams(width / 4,
					(width / 4) * 5 / 4));
		} else {
			imageview = (ImageView) convertView;
		}

		imageview.setScaleType(ImageView.ScaleType.CENTER_CROP);
		imageview.setImageDrawable(images.get(position));
		// Returns the inner ImageView rather than the inflated root, so the recycled view passed
		// back later is that ImageView and the cast on reuse holds.
		return imageview;
	}

}
