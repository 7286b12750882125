/*
 * Shows the user's joined circles as a paged pull-to-refresh list. init wires the list, the add
 * button and a CircleAdapter, then asks for page 1; refresh restarts from page 1, load-more asks
 * for the next page, and each successful reply is parsed into CircleItem objects for the adapter.
 * currentPageId counts pages already loaded and advances only on a successful reply, so it is the
 * paging state shared by the list callbacks and getData.
 */
package com.lorredor.ui;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.galhttprequest.GalHttpRequest;
import com.lorredor.data.CircleItem;
import com.lorredor.view.OnRefreshListener;
import com.lorredor.view.RefreshListView;
import com.lorredor.xiaoneitong.CircleActivity;
import com.lorredor.xiaoneitong.JoinCircleActivity;
import com.lorredor.xiaoneitong.MainActivity;
import com.lorredor.xiaoneitong.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @see CircleAdapter
 */
public class CircleView extends BaseUi {

    private static final String MY_CIRCLE_URL = "https://api.campus.example/campus/group/myJoin";

    private CircleAdapter mAdapter;

    private RefreshListView circleList;

    

    public CircleView(MainActivity activity) {
        super(activity);
    }

    @Override
    public View getView() {
        // Inflates and initializes only once, so the first load request is sent on the first
        // getView call.
        if (content == null) {
            content = LayoutInflater.from(mActivity).inflate(R.layout.view_circle, null);
            init();
        }
        return content;
    }

    @Override
    protected void init() {
        circleList = (RefreshListView) content.findViewById(R.id.circle_list);
        circleList.setOnRefreshListener(new OnRefreshListener() {

            @Override
            public void onRefresh() {
                // Resetting to 0 makes the success handler clear the adapter before adding page 1;
                // load-more keeps the counter, e.g. after two loaded pages it requests pn=3.
                currentPageId = 0;
                getData(currentPageId + 1);
            }

            @Override
            public void onLoadMoring() {
                getData(currentPageId + 1);
            }
        });
        circleList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
                // Positions below 1 are ignored and position 1 maps to adapter index 0; the tap is
                // also dropped when isItemClicked returns false.
                if (position < 1 || !circleList.isItemClicked()) {
                    return;
                }
                CircleItem item = (CircleItem) mAdapter.getItem(position - 1);
                Intent intent = new Intent();
                intent.putExtra("circle_id", item.id);
                intent.putExtra("circle_name", item.name);
                intent.putExtra("brief", item.brief);
                intent.putExtra("avatar", item.avatar);
                // Numeric fields are turned into strings so every extra is read back as a string.
                intent.putExtra("member_num", item.memberNumber + "");
                intent.putExtra("creator", item.creator + "");
                intent.putExtra("create_time", item.createTime);
                intent.setClass(mActivity, CircleActivity.class);
                mActivity.startActivity(intent);
            }
        });

        
        TextView addBtn = (TextView) content.findViewById(R.id.add_btn);
        addBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(mActivity, JoinCircleActivity.class);
                mActivity.startActivity(intent);
            }
        });

        mAdapter = new CircleAdapter(mActivity);
        circleList.setAdapter(mAdapter);
        getData(currentPageId + 1);
    }

    /**
     * Although declared after init, it is set at construction, so it is 0 when init first calls
     * getData.
     */
    private int currentPageId = 0;

    /**
     * Sends the user's token and the requested page number as form fields; pageId is final only so
     * the callback can capture it.
     */
    private void getData(final int pageId) {
        GalHttpRequest request = GalHttpRequest.requestWithURL(mActivity, MY_CIRCLE_URL);
        request.setPostValueForKey("_token", mUserManager.getUserInfo().token);
        request.setPostValueForKey("pn", Integer.toString(pageId));
        request.startAsynRequestString(new GalHttpRequest.GalHttpLoadTextCallBack() {

            @Override
            public void textLoaded(String result) {
                try {
                    // The refresh indicator is stopped before parsing, so a nonzero flag or
                    // unparsable reply ends it while leaving the list and counter unchanged.
                    circleList.onRefreshFinish();
                    JSONObject jsonObject = new JSONObject(result);
                    int retCode = jsonObject.getInt("flag");
                    if (retCode == 0) {
                        // Only the first page after construction or a refresh replaces the adapter
                        // contents; later pages are passed on without clearing.
                        if (currentPageId == 0) {
                            mAdapter.clear();
                        }
                        currentPageId++;
                        JSONArray groups = jsonObject.getJSONObject("data").getJSONArray(
                                "groups");
                        JSONObject group = null;
                        ArrayList<CircleItem> circles = new ArrayList<CircleItem>();
                        CircleItem circle = null;
                        // Any group missing one of the read fields throws out of the loop, so none
                        // of that page's circles reach the adapter.
                        for (int index = 0, size = groups.length(); index < size; index++) {
                            group = groups.getJSONObject(index);
                            circle = new CircleItem();
                            circle.name = group.getString("name");
                            circle.avatar = group.getString("avatar");
                            circle.id = group.getString("id");
                            circle.brief = group.getString("brief");
                            circle.postNumber = group.getInt("num_of_posts");
                            circle.memberNumber = group.getInt("num_of_members");
                            circle.creator = group.getString("creator");
                            circle.createTime = group.getString("create_time");
                            circles.add(circle);
                        }
                        mAdapter.setData(circles);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void failed(String error) {
                // Failure only stops the indicator; the counter is unchanged, so the next
                // load-more asks for the same page again.
                circleList.onRefreshFinish();
            }
        });
    }
}
