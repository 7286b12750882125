/*
 * Shows a paged list of circles fetched from the server, lets the user open one, and leads to the
 * screen for creating a new one. getData posts the user's token and a page number. On flag 0 it
 * parses the groups array into CircleItems, records the page as currentPageId, clears the adapter
 * for page 1 and passes the items to it. Pull-to-refresh resets to page 1, and load-more asks for
 * currentPageId + 1. A RESULT_OK return from the create screen clears the list and reloads page 1.
 */
package com.lorredor.xiaoneitong;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.galhttprequest.GalHttpRequest;
import com.lorredor.data.CircleItem;
import com.lorredor.ui.CircleAdapter;
import com.lorredor.view.OnRefreshListener;
import com.lorredor.view.RefreshListView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

//加入圈子界面
public class JoinCircleActivity extends BaseActivity implements View.OnClickListener {
	private static final String ALL_CIRCLE_URL = "https://campus.example/app/group/gets";
	private static final int REQUEST_CODE_CREATE = 0x01;
	private RefreshListView circleList;//下拉列表
	/**
	 * Last page loaded successfully; 0 before any load.
	 */
	private int currentPageId = 0;
	private CircleAdapter mAdapter;//圈子列表适配器
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_join_circle);
		init();
	}

	@Override
	protected void init() {
		initBack();
		TextView createBtn = (TextView) findViewById(R.id.create_btn);
		createBtn.setOnClickListener(this);
		circleList = (RefreshListView) findViewById(R.id.circle_list);
		circleList.setOnRefreshListener(new OnRefreshListener(){
            @Override
            public void onRefresh() {
            	currentPageId = 0;
            	// Resetting to 0 makes the request ask for page 1, which clears the adapter when
            	// it succeeds.
            	getData(currentPageId + 1, false);
            }

            @Override
            public void onLoadMoring() {
            	// For example, after pages 1 and 2 have loaded, currentPageId is 2 and this asks
            	// for page 3. A failed load leaves currentPageId unchanged, so the next attempt
            	// asks for the same page.
            	getData(currentPageId + 1, false);
            }
		});

		circleList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position,
                    long l) {
                // Positions are offset by one from the adapter: position 0 is skipped and position
                // n maps to adapter item n - 1.
                if (position >= 1 && circleList.isItemClicked()) {
                    CircleItem item = (CircleItem) mAdapter.getItem(position - 1);
                    Intent intent = new Intent();
                    intent.putExtra("circle_id", item.id);
                    intent.putExtra("circle_name", item.name);
                    intent.putExtra("brief", item.brief);
                    intent.putExtra("avatar", item.avatar);
                    // The numeric counts are passed as strings.
                    intent.putExtra("member_num", item.memberNumber + "");
                    intent.putExtra("creator", item.creator + "");
                    intent.putExtra("create_time", item.createTime);
                    intent.setClass(JoinCircleActivity.this, CircleActivity.class);
                    startActivity(intent);
                }
            }
        });
		mAdapter = new CircleAdapter(this);
		
		circleList.setAdapter(mAdapter);
		getData(currentPageId + 1, true);
	}

	/**
	 * showProgress selects both the indicator shown at the start and the one ended when the reply
	 * arrives: the progress dialog for the first load, the list's refresh indicator otherwise.
	 */
	private void getData(final int pageId, final boolean showProgress) {
        if (showProgress) {
            showProgress();
        }
        GalHttpRequest request = GalHttpRequest.requestWithURL(this, ALL_CIRCLE_URL);
        request.setPostValueForKey("_token", mUserManager.getUserInfo().token);
        request.setPostValueForKey("pn", Integer.toString(pageId));

        request.startAsynRequestString(new GalHttpRequest.GalHttpLoadTextCallBack() {

            @Override
            public void textLoaded(String result) {
                try {
                    // The indicator is ended before parsing, so it closes even when the JSON is
                    // malformed.
                    if (showProgress) {
                        dismissProgress();
                    } else {
                    	circleList.onRefreshFinish();
                    }
                    JSONObject jsonObject = new JSONObject(result);
                    int retCode = jsonObject.getInt("flag");
                    if (retCode == 0) {
                        JSONObject dataJson = jsonObject.getJSONObject("data");
                        JSONArray groups = dataJson.getJSONArray("groups");
                        CircleItem item;
                        ArrayList<CircleItem> circles = new ArrayList<CircleItem>();
                        int size = groups.length();
                        // Updated only on a flag-0 reply, so load-more moves forward only after a
                        // page has actually arrived.
                        currentPageId = pageId;
                        // Page 1 replaces the list, while later pages go to setData without
                        // clearing.
                        if (currentPageId == 1) {
                            mAdapter.clear();
                        }
                        for (int i = 0; i < size; i++) {
                            JSONObject groupObj = groups.getJSONObject(i);
                            item = new CircleItem();
                            item.name = groupObj.getString("name");
                            item.avatar = groupObj.getString("avatar");
                            item.id = groupObj.getString("id");
                            item.brief = groupObj.getString("brief");
                            item.postNumber = groupObj.getInt("num_of_posts");
                            item.memberNumber = groupObj.getInt("num_of_members");
                            item.creator = groupObj.getString("creator");
                            item.createTime = groupObj.getString("create_time");

                            circles.add(item);
                        }
                        mAdapter.setData(circles);
                    }

                } catch (JSONException e) {
                    // Parse errors are only logged, and the list keeps what it already had.
                    e.printStackTrace();
                }
            }

            @Override
            public void failed(String errorInfo) {
                // A failed request only ends the indicator and leaves the list and page counter as
                // they were.
                if (showProgress) {
                    dismissProgress();
                } else {
                	circleList.onRefreshFinish();
                }
            }
        });

    }
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.create_btn:
			Intent intent = new Intent();
			intent.setClass(this, CreateCircleActivity.class);
			startActivityForResult(intent, REQUEST_CODE_CREATE);
			break;
		default:
			break;
		}
	}

	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case REQUEST_CODE_CREATE:
                    // Clears at once so the old list is not shown while page 1 is fetched again
                    // without a dialog.
                    currentPageId = 0;
                    mAdapter.clear();
                    getData(currentPageId + 1, false);
                    break;

                default:
                    break;
            }
        }
    }
}
