/*
 * Lets a user write a topic with a title, a body and optional pictures, then publishes it in up to
 * three server steps. createPost sends the text and receives a pid; with no pictures the post is
 * complete and the screen finishes. Otherwise uploadFile sends pictureFiles one at a time, each
 * success calling it again on the UI thread, and submit publishes the post once every picture is
 * up. pid, currentFileId and pictureFiles are shared by these steps, and the picture panel
 * disables the text fields while it is open.
 */
package com.lorredor.xiaoneitong;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galhttprequest.GalHttpRequest;
import com.lorredor.data.CheckedFile;
import com.lorredor.ui.PictureFileAdapter;
import com.lorredor.util.FileUploader;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class PostTopicActivity extends BaseActivity implements
		View.OnClickListener {
	private EditText titleEdt;
	private EditText contentEdt;

	/**
	 * Filled from the "circle_id" intent extra in init and sent as "gid" when the post is created.
	 */
	private String groupId = "";
	private PictureFileAdapter mAdapter;
	private static final String CREATE_URL = "https://campus-api.example/school/post/create";
	private static final String UPLOAD_IMAGE_URL = "https://campus-api.example/school/post/uploadImage";
	private static final String SUBMIT_URL = "https://campus-api.example/school/post/submit";
	/**
	 * Passed to startActivityForResult; onActivityResult does not check it and accepts any OK
	 * result that carries data.
	 */
	private static final int REQUEST_CODE_PICTURE = 1;
	private TextView remindTxt;
	protected LinearLayout imagePanel;
	protected FileUploader mFileUploader;
	/**
	 * Pictures to upload, in the order they were picked; kept in step with the adapter's data in
	 * onActivityResult.
	 */
	private ArrayList<CheckedFile> pictureFiles;
	/**
	 * Index of the next picture to upload; reset to 0 before the chain starts, when it completes
	 * and when an upload fails.
	 */
	private int currentFileId = 0;
	/**
	 * Post id from the create response; both the picture upload and submit send it, so it must be
	 * set before uploadFile runs.
	 */
	private String pid;
	protected String mUploadPhotoPath;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_post_topic);
		init();
		// These are assigned after init, which works because init only registers listeners that
		// use them later, on clicks and results.
		mFileUploader = FileUploader.getInstance();
		pictureFiles = new ArrayList<CheckedFile>();
	}

	@Override
	protected void init() {
		imagePanel = (LinearLayout) findViewById(R.id.image_panel);
		Button camearaBtn = (Button) findViewById(R.id.camera_btn);
		Button gallerButton = (Button) findViewById(R.id.gallery_btn);
		Button cancelButton = (Button) findViewById(R.id.cancel_btn);
		camearaBtn.setOnClickListener(imageListener);
		gallerButton.setOnClickListener(imageListener);
		cancelButton.setOnClickListener(imageListener);

		initBack();
		Intent intent = getIntent();
		groupId = intent.getStringExtra("circle_id");
		titleEdt = (EditText) findViewById(R.id.title_txt);
		contentEdt = (EditText) findViewById(R.id.content_txt);
		TextView postBtn = (TextView) findViewById(R.id.post_btn);
		postBtn.setOnClickListener(this);
		GridView pictureGridView = (GridView) findViewById(R.id.picture_grid);
		mAdapter = new PictureFileAdapter(this);
		mAdapter.bindView(pictureGridView);
		remindTxt = (TextView) findViewById(R.id.remind_txt);
		pictureGridView.setAdapter(mAdapter);
		pictureGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int position, long arg3) {
				int size = mAdapter.getDataSize();
				// The item after the last picture is the "add" cell, unless the grid is full
				if (size != 9) {
					if (position == size) {
						// With 3 pictures, position 3 is the add cell: the keyboard is hidden, the
						// panel shown and both fields disabled until imageListener closes the
						// panel.
						InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(
								titleEdt.getWindowToken(), 0); // 强制隐藏键盘
						imagePanel.setVisibility(View.VISIBLE);
						titleEdt.setEnabled(false);
						contentEdt.setEnabled(false);
					}
				}
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK && data != null) {
			ArrayList<CheckedFile> checkedFiles = data
					.getParcelableArrayListExtra("file_path_key");
			// Appending to both lists keeps the upload queue and the grid showing the same
			// pictures.
			pictureFiles.addAll(checkedFiles);
			mAdapter.addData(checkedFiles);
			// The reminder hides once at least one picture is shown.
			if (mAdapter.getDataSize() != 0) {
				remindTxt.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.post_btn:
			// Nothing is sent unless the title and body both pass validation.
			if (validateData()) {
				createPost();
			}
			break;
		// Same effect as tapping the grid's add cell.
		case R.id.add_img:
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(titleEdt.getWindowToken(), 0); // 强制隐藏键盘
			imagePanel.setVisibility(View.VISIBLE);
			titleEdt.setEnabled(false);
			contentEdt.setEnabled(false);
			break;
		}
	}

	/**
	 * Whitespace-only text counts as empty; the title is checked first, so at most one toast
	 * appears.
	 */
	private boolean validateData() {
		boolean result = false;
		String title = titleEdt.getText().toString();
		String content = contentEdt.getText().toString();
		if (TextUtils.isEmpty(title) || title.trim().equals("")) {
			Toast.makeText(this, R.string.title_is_null, Toast.LENGTH_SHORT)
					.show();
		} else if (TextUtils.isEmpty(content) || content.trim().equals("")) {
			Toast.makeText(this, R.string.body_is_null, Toast.LENGTH_SHORT)
					.show();
		} else {
			result = true;
		}
		return result;
	}

	/**
	 * Any of the camera, gallery or cancel buttons closes the panel and re-enables the fields;
	 * only the gallery button opens the picker.
	 */
	private View.OnClickListener imageListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.gallery_btn:
				Intent intent = new Intent();
				intent.setClass(PostTopicActivity.this,
						FileImportActivity.class);
				// The picker receives how many pictures are already chosen.
				intent.putExtra("size_key", mAdapter.getDataSize());
				startActivityForResult(intent, REQUEST_CODE_PICTURE);
				break;
			default:
				break;
			}
			titleEdt.setEnabled(true);
			contentEdt.setEnabled(true);
			imagePanel.setVisibility(View.GONE);
		}

	};

	/**
	 * Uploads pictureFiles[currentFileId] and, on success, calls itself again with the next index.
	 * With 2 pictures: index 0 uploads, goes to 1, uploads, goes to 2, which equals the size, so
	 * the index resets and submit runs.
	 */
	private void uploadFile() {
		if (currentFileId == pictureFiles.size()) {
			currentFileId = 0;
			submit();
		} else {
			// The upload runs off the main thread; both outcomes post back with runOnUiThread, so
			// the index changes and the next call happen on the UI thread.
			new Thread() {
				@Override
				public void run() {
					String filePath = pictureFiles.get(currentFileId)
							.getFilePath();
					HashMap<String, String> params = new HashMap<String, String>();
					String token = mUserManager.getUserInfo().token;
					params.put("_token", token);
					params.put("pid", pid);
					mFileUploader.uploadFile(UPLOAD_IMAGE_URL, filePath,
							params, new FileUploader.UploadListener() {
								@Override
								public void onSuccess(String result) {
									runOnUiThread(new Runnable() {
										public void run() {
											currentFileId += 1;
											uploadFile();
										}
									});
								}

								@Override
								public void onFailed(String result) {
									runOnUiThread(new Runnable() {
										public void run() {
											dismissProgress();
											// A failure stops the chain and resets the index, so
											// the next attempt starts from the first picture.
											currentFileId = 0;
											Toast.makeText(
													PostTopicActivity.this
															.getApplicationContext(),
													R.string.post_topic_fail,
													Toast.LENGTH_SHORT).show();
										}
									});
								}
							});
				}
			}.start();
		}
	}

	/**
	 * Publishes a post whose pictures are all uploaded; only flag 0 ends the screen with
	 * RESULT_OK.
	 */
	private void submit() {
		GalHttpRequest request = GalHttpRequest.requestWithURL(this,
				SUBMIT_URL);
		String token = mUserManager.getUserInfo().token;
		request.setPostValueForKey("_token", token);
		request.setPostValueForKey("pid", pid);
		request.startAsynRequestString(new GalHttpRequest.GalHttpLoadTextCallBack() {
			@Override
			public void textLoaded(String result) {
				try {
					// The progress shown in createPost stays up through every upload and is
					// dismissed here.
					dismissProgress();
					JSONObject jsonObject = new JSONObject(result);
					int flag = jsonObject.getInt("flag");
					if (flag == 0) {
						Toast.makeText(PostTopicActivity.this.getApplicationContext(), R.string.post_success, Toast.LENGTH_SHORT).show();
						PostTopicActivity.this.setResult(RESULT_OK);
						PostTopicActivity.this.finish();
					}
				} catch (JSONException e) {
					e.printStackTrace();
					Toast.makeText(PostTopicActivity.this.getApplicationContext(), R.string.post_topic_fail, Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			public void failed(String result) {
				dismissProgress();
				Toast.makeText(PostTopicActivity.this.getApplicationContext(), R.string.operation_failed, Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * Creates the post from trimmed text and starts the progress that covers the whole chain.
	 */
	private void createPost() {
		String title = titleEdt.getText().toString().trim();
		String content = contentEdt.getText().toString().trim();
		GalHttpRequest request = GalHttpRequest.requestWithURL(this, CREATE_URL);
		request.setPostValueForKey("_token", mUserManager.getUserInfo().token);
		request.setPostValueForKey("gid", groupId);
		request.setPostValueForKey("title", title);
		request.setPostValueForKey("body", content);
		
		// "submit" is "1" when there are no pictures, so one request completes the post; with
		// pictures it is "0" and submit() follows the uploads.
		if (pictureFiles == null || pictureFiles.size() == 0) {
			request.setPostValueForKey("submit", "1");
		} else {
			request.setPostValueForKey("submit", "0");
		}
		showProgress();
		request.startAsynRequestString(new GalHttpRequest.GalHttpLoadTextCallBack() {
			@Override
			public void textLoaded(String result) {
				try {
					JSONObject jsonObject = new JSONObject(result);
					int flag = jsonObject.getInt("flag");
					if (flag != 0) {
						dismissProgress();
					} else {
						JSONObject dataJsonObject = jsonObject
								.getJSONObject("data");
						// Stored before uploading because every upload request and submit need it.
						pid = dataJsonObject.getString("pid");
						if (pictureFiles == null || pictureFiles.size() == 0) {
							Toast.makeText(PostTopicActivity.this.getApplicationContext(), R.string.post_success, Toast.LENGTH_SHORT).show();
							PostTopicActivity.this.setResult(RESULT_OK);
							PostTopicActivity.this.finish();
						} else {
							currentFileId = 0;
							uploadFile();
						}
					}
				} catch (JSONException e) {
					dismissProgress();
					e.printStackTrace();
					Toast.makeText(PostTopicActivity.this.getApplicationContext(), R.string.post_topic_fail, Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			public void failed(String result) {
				dismissProgress();
				Toast.makeText(PostTopicActivity.this.getApplicationContext(), R.string.operation_failed, Toast.LENGTH_SHORT).show();
			}
		});
	}

}
