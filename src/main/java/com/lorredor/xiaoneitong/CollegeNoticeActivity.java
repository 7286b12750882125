/*
 * College notice screen: sets its layout, then reuses NoticeActivity's back button and notice
 * setup without calling super.init().
 */
package com.lorredor.xiaoneitong;

import android.os.Bundle;

public class CollegeNoticeActivity extends NoticeActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_college_notice);

		init();
	}

	@Override
	protected void init() {
		initBack();
		initNotice();
	}
}
