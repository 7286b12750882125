/*
 * Settings screen for one group. It reads the group's id, name, brief, avatar URL, access flag and
 * relation from the launching intent, shows them, and shows or hides the buttons according to the
 * relation. Taps on the panels open further screens or, for the owner, the inherited picture
 * panel. A picked picture arrives in onGetPicture and is uploaded on a background thread. Close,
 * quit and delete each go through a confirm dialog and then a POST carrying the user token and
 * group id; on success they set a result code and finish. The brief and the uploaded avatar URL
 * are shared with CircleActivity through its static fields.
 */
package com.lorredor.xiaoneitong;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galhttprequest.GalHttpRequest;
import com.lorredor.util.FileUploader;
import com.lorredor.util.LogUtility;
import com.lorredor.util.MyImageCallBack;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class CircleSettingActivity extends PictureActivity implements View.OnClickListener {

	/**
	 * Endpoints for the group actions; each request sends _token and gid as POST values.
	 */
	private static final String UPLOAD_AVATAR_URL = "https://api.example/xidian/group/uploadAvatar";
	private static final String QUIT_URL = "https://api.example/xidian/group/quit";
	private static final String DELETE_GROUP_URL = "https://api.example/xidian/group/delete";
	private static final String CLOSE_GROUP_URL = "https://api.example/xidian/group/close";
	/**
	 * Intent extra keys, read in init() and passed on to the screens opened from onClick.
	 */
	public static final String GROUP_ID_KEY = "group_id";
	public static final String GROUP_NAME_KEY = "group_name";
	public static final String GROUP_ACCESS_KEY = "group_access";
	public static final String GROUP_RELATION_KEY = "group_relation";
	public static final String GROUP_BRIEF_KEY = "group_brief";
	public static final String GROUP_AVATAR_KEY = "group_avatar";

	/**
	 * Group id from the intent; it is sent as gid with every request and handed to every child
	 * screen.
	 */
	private String groupId = "";
	/**
	 * True only when the relation extra is 10; it gates avatar and brief editing and is passed to
	 * MemberManageActivity.
	 */
	private boolean isOwner = false;

	/**
	 * Brief on display; onResume overwrites it from CircleActivity.brief every time.
	 */
	private String brief = "";
	private String name = "";
	private boolean shouldComfirm = true;

	/**
	 * Request code for the brief editor. Close and delete both finish with RESULT_CODE_CLOSE, and
	 * quit finishes with RESULT_CODE_QUIT.
	 */
	public static final int REQUEST_CODE_CHANGE_BRIEF = 16;
	public static final int RESULT_CODE_QUIT = 17;
	public static final int RESULT_CODE_CHANGE_AVATAR = 18;
	public static final int RESULT_CODE_CLOSE = 19;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_circle_setting);

		// imageWidth and imageHeight come from PictureActivity and are set to 200 only after
		// init() returns.
		init();
		imageWidth = 200;
		imageHeight = 200;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// onResume also runs after onCreate, so CircleActivity.brief replaces the intent's brief
		// even on first display. Returning from CircleBriefActivity refreshes the brief here as
		// well.
		brief = CircleActivity.brief;
		briefTxt.setText(brief);
	}

	private TextView nameTxt;
	private TextView briefTxt;
	private TextView memberManageTxt;
	private ImageView avatarImg;
	private ImageView figureMore;
	private ImageView briefMore;
	private CheckBox permissionCheck;

	private TextView closeBtn;
	private TextView exitBtn;
	private TextView deleteBtn;

	@Override
	protected void init() {
		// PictureActivity's init runs before this layout's views are looked up.
		super.init();
		initBack();
		nameTxt = (TextView) findViewById(R.id.name_txt);
		briefTxt = (TextView) findViewById(R.id.brief_txt);
		avatarImg = (ImageView) findViewById(R.id.figure_img);
		permissionCheck = (CheckBox) findViewById(R.id.permission_btn);
		closeBtn = (TextView) findViewById(R.id.close_btn);
		exitBtn = (TextView) findViewById(R.id.exit_btn);
		deleteBtn = (TextView) findViewById(R.id.delete_btn);
		figureMore = (ImageView) findViewById(R.id.figure_more);
		briefMore = (ImageView) findViewById(R.id.brief_more);
		memberManageTxt = (TextView) findViewById(R.id.member_manage_txt);

		LinearLayout figurePanel = (LinearLayout) findViewById(R.id.figure_panel);
		LinearLayout memberManagePanel = (LinearLayout) findViewById(R.id.member_manage_panel);
		LinearLayout briefPanel = (LinearLayout) findViewById(R.id.brief_panel);
		LinearLayout namePanel = (LinearLayout) findViewById(R.id.name_panel);
		figurePanel.setOnClickListener(this);
		namePanel.setOnClickListener(this);
		memberManagePanel.setOnClickListener(this);
		briefPanel.setOnClickListener(this);
		closeBtn.setOnClickListener(this);
		exitBtn.setOnClickListener(this);
		deleteBtn.setOnClickListener(this);

		name = getIntent().getStringExtra(GROUP_NAME_KEY);
		nameTxt.setText(name);
		groupId = getIntent().getStringExtra(GROUP_ID_KEY);
		// A missing access extra counts as 0, so the checkbox then starts unchecked.
		if (getIntent().getIntExtra(GROUP_ACCESS_KEY, 0) == 0) {
			shouldComfirm = false;
			permissionCheck.setChecked(false);
		} else {
			shouldComfirm = true;
			permissionCheck.setChecked(true);
		}

		brief = getIntent().getStringExtra(GROUP_BRIEF_KEY);
		briefTxt.setText(brief);

		// A missing relation extra defaults to 0, which takes the plain-member branch below.
		int relation = getIntent().getIntExtra(GROUP_RELATION_KEY, 0);
		// relation 10 marks the group owner
		if (relation == 10) {
			isOwner = true;
			deleteBtn.setVisibility(View.VISIBLE);
			closeBtn.setVisibility(View.GONE);
			exitBtn.setVisibility(View.VISIBLE);
		} else if (relation == 0) {
			closeBtn.setVisibility(View.GONE);
			exitBtn.setVisibility(View.VISIBLE);
			figureMore.setVisibility(View.GONE);
			briefMore.setVisibility(View.GONE);
			deleteBtn.setVisibility(View.GONE);
			memberManageTxt.setText("\u6210\u5458");
			isOwner = false;
		} else {
			isOwner = false;
			closeBtn.setVisibility(View.GONE);
			deleteBtn.setVisibility(View.GONE);
		}

		// The avatar loads asynchronously; MyImageCallBack gets the target view and the URL.
		String avatar = getIntent().getStringExtra(GROUP_AVATAR_KEY);
		GalHttpRequest request = GalHttpRequest.requestWithURL(this, avatar);
		request.startAsynRequestBitmap(new MyImageCallBack(avatarImg, avatar));
	}

	@Override
	public void onClick(View v) {
		// While the inherited image panel is showing, every tap on this screen is ignored.
		if (isShowImage) {
			return;
		}
		// Every target screen receives the group id under GROUP_ID_KEY.
		Intent intent = new Intent();
		intent.putExtra(GROUP_ID_KEY, groupId);
		switch (v.getId()) {
		case R.id.figure_panel:
			// Non-owners can tap the avatar row, but nothing opens.
			if (isOwner) {
				isShowImage = true;
				imagePanel.setVisibility(View.VISIBLE);
			}
			break;
		case R.id.member_manage_panel:
			// Member management opens for every relation.
			intent.setClass(this, MemberManageActivity.class);
			intent.putExtra(GROUP_ID_KEY, groupId);
			intent.putExtra(GROUP_RELATION_KEY, isOwner);
			startActivity(intent);
			break;
		case R.id.name_panel:
			intent.setClass(this, CircleNameActivity.class);
			intent.putExtra(GROUP_NAME_KEY, name);
			startActivity(intent);
			break;
		case R.id.brief_panel:
			if (isOwner) {
				intent.setClass(this, CircleBriefActivity.class);
				intent.putExtra(GROUP_BRIEF_KEY, brief);
				// The edited brief is picked up later in onResume from CircleActivity.brief, not
				// from the activity result.
				startActivityForResult(intent, REQUEST_CODE_CHANGE_BRIEF);
			}
			break;
		case R.id.close_btn:
			showCloseDialog();
			break;
		case R.id.exit_btn:
			showExitDialog();
			break;
		case R.id.delete_btn:
			showDeleteDialog();
			break;
		}
	}

	/**
	 * Confirm dialog. Only the positive button sends the request; the empty negative listener just
	 * lets the dialog dismiss.
	 */
	private void showCloseDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("\u60a8\u786e\u5b9a\u8981\u5173\u95ed\u5708\u5b50\u5417");

		builder.setPositiveButton("\u5173\u95ed", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				closeGroup();
			}
		});
		builder.setNegativeButton(R.string.cancel,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
		builder.show();
	}

	/**
	 * Same confirm pattern as showCloseDialog, leading to quitGroup.
	 */
	private void showExitDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("\u60a8\u786e\u5b9a\u8981\u9000\u51fa\u5708\u5b50\u5417");

		builder.setPositiveButton("\u9000\u51fa", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				quitGroup();
			}
		});
		builder.setNegativeButton(R.string.cancel,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
		builder.show();
	}

	/**
	 * Same confirm pattern, leading to deleteGroup.
	 */
	private void showDeleteDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("\u60a8\u786e\u5b9a\u8981\u5220\u9664\u5708\u5b50\u5417");

		builder.setPositiveButton("\u5220\u9664", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				deleteGroup();
			}
		});
		builder.setNegativeButton(R.string.cancel,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
		builder.show();
	}

	/**
	 * On flag 0 it toasts, returns RESULT_CODE_CLOSE and finishes. Any other flag, or a reply that
	 * doesn't parse, leaves the screen open with the progress already dismissed.
	 */
	private void closeGroup() {
		showProgress();
		GalHttpRequest request = GalHttpRequest.requestWithURL(this,
				CLOSE_GROUP_URL);
		request.setPostValueForKey("_token", mUserManager.getUserInfo().token);
		request.setPostValueForKey("gid", groupId);
		request.startAsynRequestString(new GalHttpRequest.GalHttpLoadTextCallBack() {

			@Override
			public void textLoaded(String result) {
				// The progress is dismissed before parsing, so a JSON error cannot leave it
				// showing.
				dismissProgress();
				try {
					JSONObject jsonObject = new JSONObject(result);
					int retCode = jsonObject.getInt("flag");
					if (retCode == 0) {
						Toast.makeText(CircleSettingActivity.this, "\u5173\u95ed\u5708\u5b50\u6210\u529f",
								Toast.LENGTH_SHORT).show();
						setResult(RESULT_CODE_CLOSE);
						finish();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}

			@Override
			public void failed(String error) {
				dismissProgress();
				Toast.makeText(CircleSettingActivity.this, "\u5173\u95ed\u5708\u5b50\u5931\u8d25",
						Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * Same flow as closeGroup, except a nonzero flag shows the server's msg. Success also returns
	 * RESULT_CODE_CLOSE.
	 */
	private void deleteGroup() {
		showProgress();
		GalHttpRequest request = GalHttpRequest.requestWithURL(this,
				DELETE_GROUP_URL);
		request.setPostValueForKey("_token", mUserManager.getUserInfo().token);
		request.setPostValueForKey("gid", groupId);
		request.startAsynRequestString(new GalHttpRequest.GalHttpLoadTextCallBack() {

			@Override
			public void textLoaded(String result) {
				dismissProgress();
				try {
					JSONObject jsonObject = new JSONObject(result);
					int retCode = jsonObject.getInt("flag");
					if (retCode != 0) {
						String msg = jsonObject.getString("msg");
						Toast.makeText(getApplicationContext(), msg,
								Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(CircleSettingActivity.this, "\u5220\u9664\u5708\u5b50\u6210\u529f",
								Toast.LENGTH_SHORT).show();
						setResult(RESULT_CODE_CLOSE);
						finish();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}

			@Override
			public void failed(String error) {
				dismissProgress();
				Toast.makeText(CircleSettingActivity.this, "\u5220\u9664\u5708\u5b50\u5931\u8d25",
						Toast.LENGTH_SHORT).show();
			}
		});
	}

	@Override
	protected void onGetPicture(Intent data) {
		Bundle extras = data.getExtras();
		if (extras != null) {
			Bitmap photo = data.getParcelableExtra("data");
			avatarImg.setBackgroundDrawable(new BitmapDrawable(photo));
			// The upload sends the file at mUploadPhotoPath, not the bitmap just shown.
			uploadAvatar();
		}
	}

	private void uploadAvatar() {
		// Declared final so the upload thread can read it.
		final HashMap<String, String> params = new HashMap<String, String>();
		params.put("_token", mUserManager.getUserInfo().token);
		params.put("gid", groupId);
		showProgress();

		// The upload runs on its own thread. Each listener callback posts its work back with
		// runOnUiThread, since the listener may be called off the main thread.
		Thread task = new Thread() {
			public void run() {
				FileUploader fileUploader = FileUploader.getInstance();
				fileUploader.uploadFile(UPLOAD_AVATAR_URL, mUploadPhotoPath,
						params, new FileUploader.UploadListener() {

							@Override
							public void onSuccess(final String json) {
								CircleSettingActivity.this
										.runOnUiThread(new Runnable() {

											@Override
											public void run() {
												dismissProgress();
												// the JSON body starts at the first '{' of the response
												int index = json.indexOf("{");
												// The reply is cut at its first '{'. For example,
												// "ok{...}" is cut at index 2. If there is no '{',
												// the failure toast shows.
												if (index >= 0) {
													String data = json
															.substring(index);
													JSONObject jsonObject;
													try {
														jsonObject = new JSONObject(
																data);
														int ret = jsonObject
																.getInt("flag");

														if (ret == 0) {
															JSONObject returnObject = jsonObject
																	.getJSONObject("data");
															// The new URL reaches CircleActivity only through
															// this static field.
															CircleActivity.avatar = returnObject
																	.getString("url");
															Toast.makeText(
																	getApplicationContext(),
																	"\u4e0a\u4f20\u5934\u50cf\u6210\u529f",
																	Toast.LENGTH_SHORT)
																	.show();
															// The return skips the failure toast below, which
															// every other path reaches.
															return;
														}
													} catch (JSONException e) {
														e.printStackTrace();
													}
												}
												Toast.makeText(
														getApplicationContext(),
														"\u4e0a\u4f20\u5934\u50cf\u5931\u8d25",
														Toast.LENGTH_SHORT)
														.show();
											}
										});
								// This runs right after the UI work is posted, so the log may come
								// before that work runs.
								LogUtility.LOGI("tester", json);

							}

							@Override
							public void onFailed(String msg) {
								CircleSettingActivity.this
										.runOnUiThread(new Runnable() {

											@Override
											public void run() {
												dismissProgress();
												Toast.makeText(
														getApplicationContext(),
														"\u4e0a\u4f20\u5934\u50cf\u5931\u8d25",
														Toast.LENGTH_SHORT)
														.show();
											}
										});
							}

						});
			};
		};

		task.start();

	}

	/**
	 * Same request pattern as deleteGroup, finishing with RESULT_CODE_QUIT on flag 0.
	 */
	private void quitGroup() {
		GalHttpRequest request = GalHttpRequest.requestWithURL(this, QUIT_URL);
		request.setPostValueForKey("_token",
				mUserManager.getUserInfo().token);
		request.setPostValueForKey("gid", groupId);
		showProgress();
		request.startAsynRequestString(new GalHttpRequest.GalHttpLoadTextCallBack() {
			@Override
			public void textLoaded(String result) {
				try {
					// Dismissed inside the try, before parsing, so a bad reply still clears the
					// progress.
					dismissProgress();
					JSONObject jsonObject = new JSONObject(result);
					int retCode = jsonObject.getInt("flag");
					if (retCode != 0) {
						String msg = jsonObject.getString("msg");
						Toast.makeText(getApplicationContext(), msg,
								Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(getApplicationContext(), "\u9000\u51fa\u5708\u5b50\u6210\u529f",
								Toast.LENGTH_SHORT).show();
						setResult(RESULT_CODE_QUIT);
						finish();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void failed(String error) {
				dismissProgress();
				Toast.makeText(getApplicationContext(), "\u9000\u51fa\u5708\u5b50\u5931\u8d25",
						Toast.LENGTH_SHORT).show();
			}
		});
	}
}
