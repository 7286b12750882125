/*
 * Screen that shows a group's name in an editable field, prefilled from the "group_name" extra,
 * and keeps the "group_id" extra.
 */
package com.lorredor.xiaoneitong;

import android.os.Bundle;
import android.widget.EditText;

public class CircleNameActivity extends BaseActivity
{
	private EditText nameEdt;
	private String groupId = "";

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_circle_name);
		init();
	}

	@Override
	protected void init()
	{
		initBack();
		nameEdt = (EditText) findViewById(R.id.name_edt);
		nameEdt.setText(getIntent().getStringExtra("group_name"));
		groupId = getIntent().getStringExtra("group_id");
	}
}
