/*
 * Shows the protocal_page layout. It extends plain Activity, so none of BaseActivity's header
 * modes or title apply.
 */
package com.rennotia.jingbo.transport;

import android.app.Activity;
import android.os.Bundle;

public class ShowProtocalActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.protocal_page);
	}
}
