/*
 * update removes every child and adds one view per adapter position, each built with no view to
 * reuse, so rows are never recycled and a second update makes new widgets. getContentView returns
 * this layout itself.
 */
package com.rennotia.jingbo.transport.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.rennotia.jingbo.transport.adapter.SimpleSubmitAdapter;

/**
 * A form that lays out every row of its adapter at once, so each row's widgets can be found by
 * their SubmitModel tag right after setAdapter and stay there until submit.
 */
public class CustSubmitListView extends LinearLayout {

	public CustSubmitListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
	}

	public void setAdapter(SimpleSubmitAdapter adapter) {
		update(adapter);
	}

	/** Builds the rows anew from the adapter. */
	public void update(SimpleSubmitAdapter adapter) {
		// Clearing first stops rows from being added twice when update runs again.
		removeAllViews();
		for (int i = 0; i < adapter.getCount(); i++) {
			addView(adapter.getView(i, null, this));
		}
	}

	public View getContentView() {
		return this;
	}
}
