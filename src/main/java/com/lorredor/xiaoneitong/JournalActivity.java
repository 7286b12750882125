/*
 * Lists journal issues from the server and opens the detail screen for the one tapped. init wires
 * up the list, its click handler and its refresh listener, then calls getData once. getData posts
 * the token and page number behind a progress dialog, and on flag 0 turns the magazine array into
 * Journal id and title pairs for the adapter. The refresh and load-more callbacks only end the
 * list's indicator, so the list content comes from the first request alone.
 */
package com.lorredor.xiaoneitong;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.galhttprequest.GalHttpRequest;
import com.lorredor.data.Journal;
import com.lorredor.ui.JournalAdapter;
import com.lorredor.view.OnRefreshListener;
import com.lorredor.view.RefreshListView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JournalActivity extends BaseActivity {
    private static final String LIST_URL = "https://campus.example/app/magazine/gets";
    private RefreshListView journalList;
    private JournalAdapter mAdapter;
    /**
     * getData sends pageId as the pn value and makes the request only while hasMore is true.
     */
    private int pageId = 1;
    private boolean hasMore = true;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_journal);
        init();
    }

    @Override
    protected void init() {
        initBack();
        journalList = (RefreshListView) findViewById(R.id.journal_list);
		mAdapter = new JournalAdapter(this);
		
		journalList.setAdapter(mAdapter);
		journalList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
			    // Position 0 is ignored, and position n maps to adapter item n - 1.
			    if (position == 0) return;
			    // Taps that the list does not report as item clicks are dropped.
			    if (!journalList.isItemClicked()) {
                    return;
                }
				Journal journal = (Journal)mAdapter.getItem(position - 1);
				Intent intent = new Intent();
				intent.setClass(JournalActivity.this, JournalDetailActivity.class);
				intent.putExtra("id", journal.id);
				startActivity(intent);
			}
		});
		journalList.setOnRefreshListener(new OnRefreshListener() {
			
			@Override
			public void onRefresh() {
				// Ends the indicator without fetching anything.
				journalList.onRefreshFinish();
			}
			
			@Override
			public void onLoadMoring() {
			    journalList.onRefreshFinish();
			}
		});
		getData();
    }
    
    private void getData() {
        if (hasMore) {
            GalHttpRequest request = GalHttpRequest.requestWithURL(this, LIST_URL);
            request.setPostValueForKey("_token", mUserManager.getUserInfo().token);
            request.setPostValueForKey("pn", pageId + "");
            
            showProgress();
            request.startAsynRequestString(new GalHttpRequest.GalHttpLoadTextCallBack() {
                
                @Override
                public void textLoaded(String result) {
                    // Dismissed before parsing, so the dialog closes on malformed replies too.
                    dismissProgress();
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        int retCode = jsonObject.getInt("flag");
                        // A nonzero flag leaves the list unchanged and shows no toast.
                        if (retCode == 0) {
                            JSONArray dataArr = jsonObject.getJSONObject("data").getJSONArray("magazine");
                            Journal journal;
                            ArrayList<Journal> journals = new ArrayList<Journal>();
                            for (int i = 0, size = dataArr.length(); i < size; i++) {
                                JSONObject dataObj = dataArr.getJSONObject(i);
                                journal = new Journal();
                                journal.id = dataObj.getString("id");
                                journal.title = dataObj.getString("title");
                                journals.add(journal);
                            }
                            mAdapter.setData(journals);
                        }
                    } catch (JSONException e) {
                        // A parse failure shows the same toast as a network failure.
                        e.printStackTrace();
                        Toast.makeText(getApplicationContext(), "获取院刊失败", Toast.LENGTH_SHORT).show();
                    }
                }
                
                @Override
                public void failed(String errorInfo) {
                    dismissProgress();
                    Toast.makeText(getApplicationContext(), "获取院刊失败", Toast.LENGTH_SHORT).show();
                }
            });
        }
    }
}
