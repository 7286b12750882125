/*
 * Shows the images of one journal issue. onCreate reads the issue id from the launching intent,
 * and init wires a thumbnail list and a full-screen pager panel. It then posts the id with the
 * session token and fills the list with each body entry's "f" string. Tapping a row opens the
 * panel at that row's position; the pager adapter is built from the loaded image list the first
 * time only. Paging loads the picture for the newly selected index, and tapping a pager child
 * hides the panel again.
 */
package com.lorredor.xiaoneitong;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.galhttprequest.GalHttpRequest;
import com.lorredor.ui.JournalImgAdapter;
import com.lorredor.ui.PictureAdapter;
import com.lorredor.view.MyViewPager;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JournalDetailActivity extends BaseActivity {

	private String DETAIL_URL = "https://school-api.example/app/magazine/get";
	private ListView pictureList;
	private JournalImgAdapter mAdapter;
	/**
	 * Intent extra key read in onCreate; it is also reused as the POST field name for the issue
	 * id.
	 */
	public static final String KEY_ID = "id";
	private String id = "";
	private LinearLayout picturePanel;
	private MyViewPager tabContent;
	private PictureAdapter mPictureAdapter;
	private ArrayList<String> images;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_journal_detail);
		// Must be set before init, because init calls getData, which sends this id.
		id = getIntent().getStringExtra(KEY_ID);
		init();
	}

	@Override
	protected void init() {
		initBack();
		pictureList = (ListView) findViewById(R.id.journal_img_list);
		mAdapter = new JournalImgAdapter(this);
		pictureList.setAdapter(mAdapter);
		pictureList.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				showPictures(position);
			}
		});
		getData();
		// Looks up the panel and pager. showPictures uses both, so this must run before any row
		// can be tapped.
		initImage();
	}

	private void initImage() {
		picturePanel = (LinearLayout) findViewById(R.id.picture_panel);
		tabContent = (MyViewPager) findViewById(R.id.tab_content);
		tabContent.setOnChildClickListener(new MyViewPager.OnChildClickListener() {

			@Override
			public void onChildClick(int position) {
				picturePanel.setVisibility(View.GONE);
			}
		});

		tabContent.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int index) {
				showPicture(index);
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
	}

	public void showPictures(int position) {
		picturePanel.setVisibility(View.VISIBLE);
		// Once the adapter exists, only the page changes. onPageSelected then loads the picture
		// when the position differs from the current page.
		if (mPictureAdapter != null) {
			tabContent.setCurrentItem(position);
		} else {
			// The first tap builds the adapter over the images list. A row position maps to the
			// same pager page because both come from that one list.
			mPictureAdapter = new PictureAdapter(this, images);
			tabContent.setAdapter(mPictureAdapter);
			showPicture(position);
		}	
	}

	private void showPicture(final int index) {

		// Asks the adapter to load this index before the pager moves to it.
		mPictureAdapter.loadPicture(index);

		tabContent.setCurrentItem(index);
	}

	private void getData() {

		GalHttpRequest request = GalHttpRequest.requestWithURL(this, DETAIL_URL);

		request.setPostValueForKey("_token", mUserManager.getUserInfo().token);

		request.setPostValueForKey(KEY_ID, id);
		showProgress();
		request.startAsynRequestString(new GalHttpRequest.GalHttpLoadTextCallBack() {

			@Override
			public void textLoaded(String result) {
				dismissProgress();
				try {
					JSONObject dataJson = new JSONObject(result);
					// A flag of 0 means success. Any other flag leaves the list as it was and
					// shows no toast.
					int retCode = dataJson.getInt("flag");
					if (retCode == 0) {
						// Expected shape is data.magazine.body: an array of objects, each with an
						// "f" string. A missing key throws JSONException and shows the failure
						// toast.
						JSONArray dataArr = dataJson.getJSONObject("data").getJSONObject("magazine").getJSONArray("body");
						ArrayList<String> pictures = new ArrayList<String>();
						int size = dataArr.length();
						for (int index = 0; index < size; index++) {
							pictures.add(dataArr.getJSONObject(index).getString("f"));
						}
						// Kept for the pager adapter built in showPictures; the list adapter gets
						// the same list.
						images = pictures;
						mAdapter.setData(pictures);						
					} 
				} catch (JSONException e) {
					e.printStackTrace();
					Toast.makeText(getApplicationContext(), "获取院刊失败", Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			public void failed(String error) {
				dismissProgress();
				Toast.makeText(getApplicationContext(), "获取院刊失败", Toast.LENGTH_SHORT).show();
			}

		});
	}

}
