/*
 * Shows the notices of one type, named by the notice_type intent extra. They are fetched from the
 * server and mirrored into a local cache, which is shown instead when the request fails. onCreate
 * only reads the type and opens the cache. initNotice() looks up notice_list, so the layout has to
 * be set before it runs. A successful fetch rewrites both the cache and the adapter, and if any
 * notices came back, a second request sends the returned lastid to the clear endpoint. Tapping a
 * row opens NoticeDetailActivity with that notice's id.
 */
package com.lorredor.xiaoneitong;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.galhttprequest.GalHttpRequest;
import com.lorredor.cache.CacheOpenHelper;
import com.lorredor.data.NoticeItem;
import com.lorredor.ui.NoticeAdapter;
import com.lorredor.view.OnRefreshListener;
import com.lorredor.view.RefreshListView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NoticeActivity extends BaseActivity {
    private static final String CLEAR_URL = "https://api.campus.example/app/notice/clearAnnounce";
    private static final String NOTICE_LIST_URL = "https://api.campus.example/app/notice/announce";
    /**
     * Intent extra key for the notice type; its value is sent as type in both the list request and
     * the clear request.
     */
    public static final String NOTICE_TYPE_KEY = "notice_type";
    protected NoticeAdapter mAdapter;
    protected RefreshListView noticeList;
    /**
     * getNoticeList() fetches only while this is true.
     */
    protected boolean hasMore = true;
    /**
     * Filled from the lastid field of the most recent successful list reply and sent with the
     * clear request; it stays empty until such a reply arrives.
     */
    protected String lastId = "";
    protected String noticeType;
    private CacheOpenHelper mCacheHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        noticeType = getIntent().getStringExtra(NOTICE_TYPE_KEY);
        mCacheHelper = new CacheOpenHelper(this);
    }

    protected void initNotice() {
        noticeList = (RefreshListView)findViewById(R.id.notice_list);
        mAdapter = new NoticeAdapter(this);
        noticeList.setAdapter(mAdapter);
        noticeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> parent,
                            View view, int position, long id) {
                        // Position 0 is skipped, and the remaining positions are shifted down by
                        // one to index the adapter.
                        if (position >= 1 && noticeList.isItemClicked()) {
                            NoticeItem item = (NoticeItem)mAdapter.getItem(position - 1);
                            Intent intent = new Intent();
                            intent.setClass(NoticeActivity.this, NoticeDetailActivity.class);
                            intent.putExtra("id", item.noticeId);
                            startActivity(intent);
                        }
                    }
                });
        noticeList.setOnRefreshListener(new OnRefreshListener() {

            @Override
            public void onRefresh() {
                // Refresh and load-more only end the list's refresh state; neither one triggers a
                // new fetch.
                noticeList.onRefreshFinish();

            }

            @Override
            public void onLoadMoring() {
                noticeList.onRefreshFinish();
            }
        });
        getNoticeList();
    }

    protected void getNoticeList() {
        if (hasMore) {
            GalHttpRequest request = GalHttpRequest.requestWithURL(this,
                            NOTICE_LIST_URL);
            request.setPostValueForKey("_token", mUserManager.getUserInfo().token);
            // type is null when the intent carried no notice_type extra.
            request.setPostValueForKey("type", noticeType);
            showProgress();
            request.startAsynRequestString(new GalHttpRequest.GalHttpLoadTextCallBack() {

                        @Override
                        public void textLoaded(String result) {
                            try {
                                dismissProgress();
                                JSONObject jsonObject = new JSONObject(result);
                                int retCode = jsonObject.getInt("flag");
                                if (retCode == 0) {
                                    ArrayList<NoticeItem> notices = new ArrayList<NoticeItem>();
                                    JSONObject data = jsonObject.getJSONObject("data");
                                    JSONArray announces = data.getJSONArray("announces");
                                    lastId = data.getString("lastid");
                                    int size = announces.length();
                                    // The cache is wiped before the loop and refilled one notice
                                    // at a time, so afterwards it holds exactly this reply's
                                    // notices. A JSON error partway through leaves only the
                                    // notices inserted so far.
                                    mCacheHelper.clearNoticeCache();
                                    for (int index = 0; index < size; index++) {
                                        JSONObject announce = announces.getJSONObject(index);
                                        NoticeItem notice = new NoticeItem();
                                        notice.body = announce.getString("body");
                                        notice.createTime = announce.getString("create_time");
                                        notice.noticeId = announce.getString("id");
                                        notice.subject = announce.getString("subject");
                                        notice.type = announce.getString("type");
                                        notices.add(notice);
                                        mCacheHelper.insertNotice(notice);
                                    }
                                    mAdapter.setData(notices);
                                    // The clear request goes out only when the reply held at least
                                    // one notice, and it uses the lastid stored just above.
                                    if (notices.size() != 0) {
                                        clear();
                                    }
                                } else {
                                    String msg = jsonObject.getString("msg");
                                    Toast.makeText(getApplicationContext(), msg,
                                            Toast.LENGTH_SHORT).show();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void failed(String error) {
                            dismissProgress();
                            // On network failure the notices from the last successful reply are
                            // shown from the cache.
                            ArrayList<NoticeItem> data = mCacheHelper.getNoticeCache();
                            mAdapter.setData(data);
                        }
                    });
        }
    }

    /**
     * Sends type and lastid in the background. No progress is shown, and neither the reply nor a
     * failure changes anything on screen.
     */
    private void clear() {
        GalHttpRequest request = GalHttpRequest.requestWithURL(this,
                        CLEAR_URL);
        request.setPostValueForKey("_token", mUserManager.getUserInfo().token);
        request.setPostValueForKey("type", noticeType);
        request.setPostValueForKey("lastid", lastId);
        request.startAsynRequestString(new GalHttpRequest.GalHttpLoadTextCallBack() {

                    @Override
                    public void textLoaded(String result) {
                        try {
                            JSONObject jsonObject = new JSONObject(result);
                            int retCode = jsonObject.getInt("flag");
                            if (retCode != 0) {
                                jsonObject.getString("msg");
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void failed(String error) {
                    }
                });
    }

}
