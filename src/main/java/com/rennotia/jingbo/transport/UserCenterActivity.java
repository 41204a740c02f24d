/*
 * Builds the user-center menu from the permission codes in ServerAddress.permission and opens the
 * screen a row points to. Rows go into one PermissionList in a fixed order, and a row is added
 * only when its code is present. The adapter displays that list, and the click listener looks up a
 * row in it by position. A click builds a component from the row's target class name and starts it
 * with a slide animation; a row flagged with a callback first goes through submitLocation when a
 * location is known.
 */
package com.rennotia.jingbo.transport;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.rennotia.jingbo.transport.adapter.UserCenterAdapter;
import com.rennotia.jingbo.transport.model.MainMenuItem;
import com.rennotia.jingbo.transport.model.PermissionList;
import com.rennotia.jingbo.transport.network.ServerAddress;

public class UserCenterActivity extends BaseActivity {

	@Override
	protected void onConentViewLoad(ViewGroup container) {
		initLayoutMode(VIEW_MODE.NO_FOOTER);
		initLayoutMode(VIEW_MODE.HEADER_WITH_TITLE);
		initLayoutMode(VIEW_MODE.HEADER_WITH_BACK);

		setTitle("用户中心");
		back_btn.setText("返回");
		// Inflating into container attaches the layout to the activity's view tree, so the
		// findViewById call below can find list_view.
		RelativeLayout layout = (RelativeLayout) inflater.inflate(
				R.layout.activity_user_center, container);

		ListView menuView = (ListView) findViewById(R.id.list_view);
		// The adapter and the click listener share this list, so a clicked position picks the
		// matching row.
		final PermissionList list = new PermissionList();
		// Each check stands alone and a missing code only drops its row. For example, a permission
		// set holding just "mycars" and "myaccount" gives two rows, with vehicles at position 0
		// and account at position 1.
		if (ServerAddress.permission.contains("myorder")) {
			list.add(new MainMenuItem(R.drawable.icon_myorder, "我的订单",
					"com.rennotia.jingbo.transport.MyOrdersActivity",
					"myorder"));
		}

		if (ServerAddress.permission.contains("mycargos")) {
			list.add(new MainMenuItem(R.drawable.icon_mygoods, "我的货源",
					"com.rennotia.jingbo.transport.MyGoodsActivity",
					"mycargos"));
		}

		if (ServerAddress.permission.contains("mycars")) {
			list.add(new MainMenuItem(R.drawable.icon_mytrucks, "我的车辆",
					"com.rennotia.jingbo.transport.MyTrucksActivity",
					"mycars"));
		}

		if (ServerAddress.permission.contains("myaccount")) {
			list.add(new MainMenuItem(R.drawable.icon_myaccout, "我的账户",
					"com.rennotia.jingbo.transport.MyAccountActivity",
					"myaccount"));
		}

		if (ServerAddress.permission.contains("mysubscribe")) {
			list.add(new MainMenuItem(R.drawable.subscribe_a, "我的订阅",
					"com.rennotia.jingbo.transport.MySubscriptionActivity",
					"mysubscribe"));
		}

		if (ServerAddress.permission.contains("mymessage")) {
			list.add(new MainMenuItem(R.drawable.icon_myinfo, "我的信息",
					"com.rennotia.jingbo.transport.MyInfoActivity",
					"mymessage"));
		}

		UserCenterAdapter adapter = new UserCenterAdapter(list,
				R.layout.user_center_item, inflater);
		menuView.setAdapter(adapter);
		menuView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				final MainMenuItem item = list.get(position);
				Runnable open = new Runnable() {

					@Override
					public void run() {
						// The target is given as a class-name string, so it is resolved only when
						// the activity starts. An unregistered name surfaces there as
						// ActivityNotFoundException.
						ComponentName cn = new ComponentName(
								UserCenterActivity.this,
								item.getTargetActivity());
						Intent in = new Intent();
						in.setComponent(cn);

						try {
							startActivity(in);
							// Called right after startActivity so that the slide animation applies
							// to this transition.
							overridePendingTransition(
									android.R.anim.slide_in_left,
									android.R.anim.slide_out_right);
						} catch (ActivityNotFoundException e) {
							// Tells the user the module is still under development instead of
							// letting the missing screen crash the app.
							showAlertDialog("提示", "功能模块紧张开发中，敬请期待");
						}
					}
				};

				// Items with a callback report the current location before opening
				if (item.hasCallback) {
					// Without a known location the item still opens; otherwise open is handed to
					// submitLocation instead of being run here.
					if (ServerAddress.baiduLocation != null)
						submitLocation(ServerAddress.baiduLocation.getLongitude(), ServerAddress.baiduLocation.getLatitude(), open);
					else
						open.run();
				} else
					open.run();

			}
		});

	}

}
