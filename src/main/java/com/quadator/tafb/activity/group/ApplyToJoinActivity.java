/*
 * Shows the join-group screen: onCreate sets its layout, binds any ViewUtils-annotated views to
 * this activity, then calls initUI, whose body is empty.
 */
package com.quadator.tafb.activity.group;

import android.app.Activity;
import android.os.Bundle;

import com.quadator.tafb.activity.R;
import com.lidroid.xutils.ViewUtils;

/**
 * 
 * 申请加入群组
 * 
 */
public class ApplyToJoinActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_apply_to_join);
		ViewUtils.inject(this);
		initUI();
	}

	private void initUI() {
	}

}
