/*
 * Shows the fixed layout layout_createorder and does nothing more: no views are bound, no requests
 * sent and no handlers registered.
 */
package com.quadator.tafb.activity.shop;

import android.app.Activity;
import android.os.Bundle;

import com.quadator.tafb.activity.R;

public class CreateOrderActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_createorder);
	}

}
