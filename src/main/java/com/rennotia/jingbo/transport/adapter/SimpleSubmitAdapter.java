/*
 * Renders a form from a list of SubmitModel entries, one row per entry, and picks the input widget
 * by the entry's type string: text, edit, date, select or editbutton. Each row is inflated fresh.
 * The chosen widget is made visible and tagged with its model, so code elsewhere can find the
 * model behind a view. An entry's readonly flag turns off focus or the enabled state, and
 * needButton reveals an add button tagged with the entry's key.
 */
package com.rennotia.jingbo.transport.adapter;

import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.rennotia.jingbo.transport.R;
import com.rennotia.jingbo.transport.model.SubmitModel;
import com.rennotia.jingbo.transport.view.MyDatePicker;

import java.util.List;

public class SimpleSubmitAdapter extends BaseAdapter {
	List<SubmitModel> items;
	int layout;
	LayoutInflater inflater;

	public SimpleSubmitAdapter(List<SubmitModel> items, int layout,LayoutInflater inflater) {
		this.items = items;
		this.layout = layout;
		this.inflater = inflater;
		if (items == null) {
			throw new IllegalArgumentException("SubmitModel 数组不能为空");
		}
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int index, View convertView, ViewGroup parent) {
		MyDatePicker value_date;
		EditText value_layout_edit;
		Button value_layout_button;
		LinearLayout editbtnLayout;
		// convertView is ignored and every call inflates a new row, so widget visibility starts
		// from the layout's defaults each time rather than from a previous entry.
		View view = inflater.inflate(layout, null);
		SubmitModel model = items.get(index);

		TextView title_txt = (TextView) view.findViewById(R.id.label_txt);
		title_txt.setText(model.getLabel());

		// A type that matches none of the branches leaves only the label filled in.
		if (TextUtils.equals("text", model.getType())) {
			TextView value_txt = (TextView) view.findViewById(R.id.value_txt);
			value_txt.setTag(model);
			value_txt.setVisibility(View.VISIBLE);
			value_txt.setText(model.getValue());
			// A showType of password masks the value for text and edit rows only.
			if (TextUtils.equals("password", model.showType)) {
				value_txt
						.setInputType(InputType.TYPE_CLASS_TEXT
								| InputType.TYPE_TEXT_VARIATION_PASSWORD);
			}
		} else if (TextUtils.equals("edit", model.getType())) {
			EditText value_edit = (EditText) view
					.findViewById(R.id.value_edit);
			value_edit.clearFocus();
			value_edit.setTag(model);
			value_edit.setVisibility(View.VISIBLE);
			value_edit.setText(model.getValue());
			value_edit.setHint(model.getHint());
			if (TextUtils.equals("password", model.showType)) {
				value_edit
						.setInputType(InputType.TYPE_CLASS_TEXT
								| InputType.TYPE_TEXT_VARIATION_PASSWORD);
			}
			// A readonly row still shows its value but cannot take focus, so the value cannot be
			// typed over.
			if (model.readonly) {
				value_edit.setFocusable(false);
			} else {
				value_edit.setFocusable(true);
			}
		} else if (TextUtils.equals("date", model.getType())) {
			value_date = (MyDatePicker) view.findViewById(R.id.value_date);
			value_date.setTag(model);
			value_date.setVisibility(View.VISIBLE);
			value_date.setText(model.getValue());
			value_date.setHint(model.getHint());
			if (model.readonly) {
				value_date.setEnabled(false);
			} else {
				value_date.setEnabled(true);
			}
		} else if (TextUtils.equals("select", model.getType())) {
			// The spinner gets no adapter or value here; only its tag, visibility and enabled
			// state are set.
			Spinner value_select = (Spinner)view.findViewById(R.id.value_select);
			value_select.setTag(model);
			value_select.setVisibility(View.VISIBLE);
			if (model.readonly) {
				value_select.setEnabled(false);
			} else {
				value_select.setEnabled(true);
			}
		} else if (TextUtils
				.equals("editbutton", model.getType())) {
			editbtnLayout = (LinearLayout) view
					.findViewById(R.id.value_editbtnLayout);
			// The tag goes on the containing layout, not on its edit field or its button.
			editbtnLayout.setTag(model);
			editbtnLayout.setVisibility(View.VISIBLE);

			value_layout_edit = (EditText) view
					.findViewById(R.id.value_layout_edit);
			value_layout_edit.setText(model.getValue());
			value_layout_edit.setHint(model.getHint());
			if (model.readonly) {
				value_layout_edit.setFocusable(false);
			} else {
				value_layout_edit.setFocusable(true);
			}

			value_layout_button = (Button) view
					.findViewById(R.id.value_layout_button);
			value_layout_button.setText(model.getButtonText());
		} 
		if (model.needButton) {
			TextView add_btn = (TextView) view
					.findViewById(R.id.add_car_button);
			// The null check lets layouts that have no add_car_button use this adapter.
			if (add_btn != null) {
				add_btn.setTag(model.getKey());
				add_btn.setVisibility(View.VISIBLE);
			}
		}
		return view;
	}

}
