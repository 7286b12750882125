/*
 * Lets the user view and replace their avatar, building on the picture picking inherited from
 * PictureActivity. On start it loads the current avatar URL from the shared user info into
 * figureImg through CircleImageCallback. The change button reveals the inherited imagePanel, and
 * onGetPicture shows the picked image. Save uploads the file at mUploadPhotoPath on a background
 * thread through mFileUploader. Upload callbacks hop back to the UI thread; on success the new URL
 * is written into the shared user info before the screen closes.
 */
package com.lorredor.xiaoneitong;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.galhttprequest.GalHttpRequest;
import com.lorredor.util.BitmapManager;
import com.lorredor.util.CircleImageCallback;
import com.lorredor.util.FileUploader;
import com.lorredor.util.UserInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class FigureActivity extends PictureActivity implements View.OnClickListener {
	private static final String UPLOAD_AVATAR_URL = "https://campus.example/app/passport/uploadAvatar";
	
	private ImageView figureImg;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_figure);
		init();
		// Set after init has run. Picking a picture needs a user click, so these values are in
		// place before any picture arrives.
		imageWidth = 200;
		imageHeight = 200;
	}
	
	protected void init() {
		// Runs PictureActivity's init before this class wires its own views and buttons.
		super.init();
		initBack();
		figureImg = (ImageView) findViewById(R.id.figure_img);
		TextView changeFigureBtn = (TextView) findViewById(R.id.change_figure_btn);
		TextView saveBtn = (TextView) findViewById(R.id.save_btn);
		changeFigureBtn.setOnClickListener(this);
		saveBtn.setOnClickListener(this);
		getFigure();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.change_figure_btn:
			imagePanel.setVisibility(View.VISIBLE);
			break;
		case R.id.save_btn:
			uploadPicture();
			break;

		default:
			break;
		}
	}
	
	private void getFigure() {
		UserInfo userInfo = mUserManager.getUserInfo();
		GalHttpRequest reqeust = GalHttpRequest.requestWithURL(this, userInfo.avatar);
		reqeust.startAsynRequestBitmap(new CircleImageCallback(figureImg, userInfo.avatar));
	}
	
	private void uploadPicture() {
		// With no picked file, whether the path is null or empty, a prompt toast is shown and
		// nothing is uploaded.
		if (mUploadPhotoPath == null || mUploadPhotoPath.equals("") == true) {
			Toast.makeText(getApplicationContext(), "请选择图片", Toast.LENGTH_SHORT).show();
			return;
		}
		showProgress();
		// uploadFile runs on this worker thread, so both listener callbacks post to runOnUiThread
		// before touching views or the progress indicator.
		new Thread() {

			@Override
			public void run() {
				String token = mUserManager.getUserInfo().token;
				mFileUploader.uploadFile(UPLOAD_AVATAR_URL, mUploadPhotoPath, 
						token, new FileUploader.UploadListener() {

							@Override
							public void onSuccess(final String json) {
								runOnUiThread(new Runnable() {
									
									@Override
									public void run() {
										dismissProgress();
										// skip anything the server sends before the JSON body
										int index = json.indexOf("{");
										// A reply with no brace falls through to the parse-error
										// toast below, as does one that fails to parse.
										if (index >= 0) {
											String data = json.substring(index);
											try {
												JSONObject figureJson = new JSONObject(data);
												int ret = figureJson.getInt("flag");
												if (ret == 0) {
													String url = figureJson.getJSONObject("data").getString("url");
													// Updates the shared user info in place, so later
													// reads of getUserInfo see the new avatar URL.
													mUserManager.getUserInfo().avatar = url;
													Toast.makeText(getApplicationContext(), "上传头像成功", Toast.LENGTH_SHORT).show();
													finish();
												} else {
													Toast.makeText(getApplicationContext(), figureJson.getString("msg"), Toast.LENGTH_SHORT).show();
												}
												// Returns after any reply that parsed, so the
												// parse-error toast below is shown only on a parse
												// failure.
												return;
											} catch (JSONException e) {
												e.printStackTrace();
											}
										}
										Toast.makeText(getApplicationContext(), R.string.parse_JSON_error, Toast.LENGTH_SHORT).show();
									}
								});
							}

							@Override
							public void onFailed(final String error) {
								runOnUiThread(new Runnable() {
									
									@Override
									public void run() {
										dismissProgress();
										Toast.makeText(getApplicationContext(), error, Toast.LENGTH_SHORT).show();
									}
								});
							}
						});
			}
		}.start();
	}

	@Override
	protected void onGetPicture(Intent data) {
		Bundle extras = data.getExtras();
		if (extras != null) {
			// The picked image arrives as the "data" extra. It is scaled to figureImg's current
			// width and height, then set as the view's background.
			Bitmap bitmap = data.getParcelableExtra("data");
			bitmap = BitmapManager.getBitmap(figureImg.getWidth(), figureImg.getHeight(), bitmap);
			figureImg.setBackgroundDrawable(new BitmapDrawable(bitmap));
		}
	}
	
}
