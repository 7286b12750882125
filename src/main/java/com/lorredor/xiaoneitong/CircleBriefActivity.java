/*
 * Edits a group's brief. The text field is prefilled from the "group_brief" extra. On save, the
 * text is trimmed and checked to be non-empty, then posted with the user token and group id. When
 * the server replies with flag 0, the screen writes the new text to CircleActivity.brief and
 * closes.
 */
package com.lorredor.xiaoneitong;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.galhttprequest.GalHttpRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class CircleBriefActivity extends BaseActivity implements View.OnClickListener
{
	private static final String CHANGE_BRIEF_URL = "https://api.campus.example/xidian/group/editBrief";
	private EditText circleBriefEdt;
	/**
	 * Taken from the "group_id" extra and sent as "gid".
	 */
	private String groupId = "";

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_circle_brief);
		init();
	}

	@Override
	protected void init()
	{
		initBack();
		circleBriefEdt = (EditText) findViewById(R.id.brief_edt);
		circleBriefEdt.setText(getIntent().getStringExtra("group_brief"));
		groupId = getIntent().getStringExtra("group_id");
		TextView saveBtn = (TextView) findViewById(R.id.save_btn);
		saveBtn.setOnClickListener(this);
	}

	/**
	 * Receives text already trimmed and checked to be non-empty by onClick.
	 */
	private void changeBrief(final String brief)
	{
		showProgress();
		GalHttpRequest request = GalHttpRequest.requestWithURL(this, CHANGE_BRIEF_URL);
		request.setPostValueForKey("_token", mUserManager.getUserInfo().token);
		request.setPostValueForKey("gid", groupId);
		request.setPostValueForKey("brief", brief);
		request.startAsynRequestString(new GalHttpRequest.GalHttpLoadTextCallBack()
		{

			@Override
			public void textLoaded(String result)
			{
				dismissProgress();
				try
				{
					JSONObject jsonObject = new JSONObject(result);
					int retCode = jsonObject.getInt("flag");
					if (retCode == 0)
					{
						Toast.makeText(CircleBriefActivity.this, "更改成功", Toast.LENGTH_SHORT).show();
						// CircleActivity.onResume reads this after this screen finishes, so the
						// new brief appears at once.
						CircleActivity.brief = brief;
						finish();
						// Returning skips the failure toast below, which is reached for a non-zero
						// flag or a parse error.
						return;
					}
				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}
				Toast.makeText(getApplicationContext(), R.string.operation_failed, Toast.LENGTH_SHORT).show();

			}

			@Override
			public void failed(String error)
			{
				dismissProgress();
				Toast.makeText(getApplicationContext(), R.string.operation_failed, Toast.LENGTH_SHORT).show();
			}
		});
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
		case R.id.save_btn:
			String brief = circleBriefEdt.getText().toString();
			// Whitespace-only input is rejected like empty input.
			if (brief == null || brief.trim().equals(""))
			{
				Toast.makeText(this, "亲，写点东西吧", Toast.LENGTH_SHORT).show();
			}
			else
			{
				// Sends the trimmed text, e.g. "  hi " is sent as "hi".
				changeBrief(brief.trim());
			}
			break;
		}
	}
}
