/*
 * Builds the user-center page shown in MainActivity. getView inflates it once, and init wires each
 * panel to onClick, then getData fetches the profile from USER_DATA_URL into the shared UserInfo
 * and the views. update later refreshes name and avatar from UserInfo, so getView must have run
 * first. The version panel drives a ClientUpdater whose mCallback shows an update prompt, tracks a
 * DownloadDialog and opens the system installer only when the downloaded package carries the
 * installed app's signatures. Logging out sends an unbind request with the token and returns to
 * LoginActivity.
 */
package com.lorredor.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galhttprequest.GalHttpRequest;
import com.lorredor.cache.CacheOpenHelper;
import com.lorredor.util.ClientUpdater;
import com.lorredor.util.FileManager;
import com.lorredor.util.MyImageCallBack;
import com.lorredor.util.UserInfo;
import com.lorredor.util.UserManager;
import com.lorredor.xiaoneitong.ActivityBrief;
import com.lorredor.xiaoneitong.AdviceActivity;
import com.lorredor.xiaoneitong.ChangePWActivity;
import com.lorredor.xiaoneitong.FigureActivity;
import com.lorredor.xiaoneitong.LoginActivity;
import com.lorredor.xiaoneitong.MainActivity;
import com.lorredor.xiaoneitong.MeNameActivity;
import com.lorredor.xiaoneitong.MyLikeActivity;
import com.lorredor.xiaoneitong.MyTopicActivity;
import com.lorredor.xiaoneitong.R;

import java.io.File;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class UserCenter extends BaseUi implements View.OnClickListener{
	private TextView nicknameTxt;
	private ImageView figureImg;
	private TextView versionTxt;
	private CacheOpenHelper mCacheOpenHelper;
	/**
	 * Created only when the user accepts an update; the download callbacks use it afterwards.
	 */
	private DownloadDialog downloadDialog;
	private static final String USER_DATA_URL = "https://api.campus.example/app/passport/get";
	private static final String UNBIND_URL = "https://api.campus.example/app/push/unbind";
	private ClientUpdater updater;
	/**
	 * Set by onGetVersion before the update prompt appears; the prompt's positive button reads its
	 * downloadUrl.
	 */
	private ClientUpdater.Version currentVersion = null;
	/**
	 * Avatar URL last requested for figureImg. It starts empty so the first real URL always loads,
	 * and getData records its URL here so update does not fetch the same one again.
	 */
	private String avatar = "";
	private ClientUpdater.Callback mCallback = new ClientUpdater.Callback() {
		
		@Override
		public void onGetVersion(String clientVesion, ClientUpdater.Version currentVersion,
				boolean shouldUpdate) {
			if(shouldUpdate){
				 UserCenter.this.currentVersion = currentVersion;
				showDownLoadDialog();
			}else{
				Toast.makeText(mActivity, R.string.newest_version, Toast.LENGTH_SHORT).show();
			}
		}
		
		@Override
		public void onFailed(String description) {
			// A failure is reported only while the download dialog is showing, so a failed version
			// check shows nothing.
			if(downloadDialog!=null&&downloadDialog.isShowing()){
				downloadDialog.dismiss();
				Toast.makeText(mActivity, "下载失败", Toast.LENGTH_SHORT).show();
			}
		}

		@Override
		public void onDownloading(int progress) {
			// Uses the dialog that showDownLoadDialog creates right after starting the download.
			downloadDialog.setProgress(progress);

		}

		@Override
		public void onDownloadCompleted(String savedPath) {
			downloadDialog.dismiss();
			// The archive goes to the installer only if matchesInstalledSignature passes;
			// otherwise the same failure toast as a failed download is shown.
			if(!matchesInstalledSignature(savedPath)){
				Toast.makeText(mActivity, "下载失败", Toast.LENGTH_SHORT).show();
				return;
			}
			File file = new File(savedPath);
			// Hands the saved file to the installer as a file URI with the package-archive MIME
			// type, in a new task.
			Uri uri = Uri.fromFile(file);
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_VIEW);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.setDataAndType(uri, "application/vnd.android.package-archive");
			mActivity.startActivity(intent);
		}
		
  };
	
	private UserManager mUserManager;
	
	public UserCenter(MainActivity activity) {
		super(activity);
		mUserManager=UserManager.getInstance(mActivity);
		// Version-check endpoint; checkVersion later reports through mCallback.
		updater = new ClientUpdater(mActivity, "https://api.campus.example/app/index/getversion");
		updater.setCallback(mCallback);
		this.mCacheOpenHelper=new CacheOpenHelper(mActivity);
	}
	
	/**
	 * Re-reads UserInfo: the name is always set, the avatar is fetched only when its URL differs
	 * from the last one requested. nicknameTxt and figureImg come from init, so call this only
	 * after getView.
	 */
	public void update(){
		UserInfo userInfo=mUserManager.getUserInfo();
		nicknameTxt.setText(userInfo.nickName);
		if(!this.avatar.equals(userInfo.avatar)){
			this.avatar = userInfo.avatar;
			GalHttpRequest reqeust = GalHttpRequest.requestWithURL(mActivity,userInfo.avatar);
			reqeust.startAsynRequestBitmap(new MyImageCallBack(figureImg,userInfo.avatar));
		}
	}
	
	/**
	 * Compares the downloaded package's signatures with the installed app's. Returns false if the
	 * archive cannot be parsed, has no signatures, names another package, or the installed package
	 * info cannot be found. Arrays.equals compares each Signature by position, so both need the
	 * same signers in the same order.
	 */
	private boolean matchesInstalledSignature(String apkPath) {
		PackageManager manager = mActivity.getPackageManager();
		PackageInfo archive = manager.getPackageArchiveInfo(apkPath, PackageManager.GET_SIGNATURES);
		if (archive == null || archive.signatures == null
				|| !mActivity.getPackageName().equals(archive.packageName)) {
			return false;
		}
		try {
			PackageInfo installed = manager.getPackageInfo(mActivity.getPackageName(), PackageManager.GET_SIGNATURES);
			return installed.signatures != null && Arrays.equals(installed.signatures, archive.signatures);
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}
	
	/**
	 * Returns the installed versionName, or "" if the lookup throws.
	 */
	private String getVersion() {
		String versionName = "";
		try {
			PackageManager manager = mActivity.getPackageManager();
			PackageInfo info = manager.getPackageInfo(mActivity.getPackageName(),0);
			versionName = info.versionName;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return versionName;
	}
	
	@Override
	public View getView() {
		// content is held by BaseUi; the first call inflates it, sets the title and runs init,
		// later calls return the same view.
		if(content==null){
			content=LayoutInflater.from(mActivity).inflate(R.layout.view_user_center, null);
			this.setTitleText(mActivity.getString(R.string.user_center));
			init();
		}
		return content;
	}
	
	protected void init(){
		RelativeLayout figurePanel=(RelativeLayout)content.findViewById(R.id.figure_panel);
		RelativeLayout nickNamePanel=(RelativeLayout)content.findViewById(R.id.name_panel);
		RelativeLayout myTopicPanel=(RelativeLayout)content.findViewById(R.id.my_topic_panel);
		RelativeLayout myLikePanel=(RelativeLayout)content.findViewById(R.id.my_like_panel);
		RelativeLayout checkVersionPanel=(RelativeLayout)content.findViewById(R.id.version_panel);
		RelativeLayout briefPanel=(RelativeLayout)content.findViewById(R.id.my_brief_panel);
		RelativeLayout chagePasswordPanel=(RelativeLayout)content.findViewById(R.id.change_password_panel);
		RelativeLayout clearCachePanel=(RelativeLayout)content.findViewById(R.id.clear_cache_panel);
		LinearLayout advicePanel=(LinearLayout)content.findViewById(R.id.advice_panel);
		
		figurePanel.setOnClickListener(this);
		nickNamePanel.setOnClickListener(this);
		myTopicPanel.setOnClickListener(this);
		myLikePanel.setOnClickListener(this);
		checkVersionPanel.setOnClickListener(this);
		briefPanel.setOnClickListener(this);
		chagePasswordPanel.setOnClickListener(this);
		clearCachePanel.setOnClickListener(this);
		advicePanel.setOnClickListener(this);
		
		this.nicknameTxt=(TextView)content.findViewById(R.id.nickname_txt);
		this.figureImg=(ImageView)content.findViewById(R.id.figure_img);
		TextView exitBtn=(TextView)content.findViewById(R.id.exit_btn);
		
		this.versionTxt=(TextView)content.findViewById(R.id.version_name_txt);
		this.versionTxt.setText(this.getVersion());
		
		exitBtn.setOnClickListener(this);
		
		// The profile request starts only after the views are bound, because its callback writes
		// into nicknameTxt and figureImg.
		getData();
	}

	@Override
	public void onClick(View v) {
		// One Intent per click; only the navigation cases use it.
		Intent intent=new Intent();
		switch (v.getId()) {
		case R.id.clear_cache_panel:
			this.showClearCacheDialog();
			break;
		case R.id.figure_panel:
			intent.setClass(mActivity, FigureActivity.class);
			mActivity.startActivity(intent);
			break;
		case R.id.name_panel:
			intent.setClass(mActivity, MeNameActivity.class);
			mActivity.startActivity(intent);
			break;
		case R.id.my_brief_panel:
			intent.setClass(mActivity, ActivityBrief.class);
			mActivity.startActivity(intent);
			break;
		case R.id.change_password_panel:
			intent.setClass(mActivity, ChangePWActivity.class);
			mActivity.startActivity(intent);
			break;
		case R.id.my_topic_panel:
			intent.setClass(mActivity, MyTopicActivity.class);
			mActivity.startActivity(intent);
			break;
		case R.id.my_like_panel:
			intent.setClass(mActivity, MyLikeActivity.class);
			mActivity.startActivity(intent);
			break;
		case R.id.advice_panel:
			intent.setClass(mActivity, AdviceActivity.class);
			mActivity.startActivity(intent);
			break;
		case R.id.version_panel:
			this.updater.checkVersion();
			break;
		case R.id.exit_btn:
			showExitDialog();
			break;
		}
	}
	
	private void getData(){
		GalHttpRequest request = GalHttpRequest.requestWithURL(mActivity,
				USER_DATA_URL);
		request.setPostValueForKey("_token",
				mUserManager.getUserInfo().token);
		// passid goes out empty; the token is the only other value sent.
		request.setPostValueForKey("passid", "");
		request.startAsynRequestString(new GalHttpRequest.GalHttpLoadTextCallBack() {

			@Override
			public void textLoaded(String result) {
				try {
					JSONObject jsonObject = new JSONObject(result);
					int retCode = jsonObject.getInt("flag");
					// Only flag 0 changes anything; another flag, a malformed reply or a network
					// failure leaves UserInfo and the views as they were.
					if (retCode == 0) {
						JSONObject data = jsonObject.getJSONObject("data");
						JSONObject pass = data.getJSONObject("pass");
						String name = pass.getString("name");
						String avatar = pass.getString("avatar");
						
						// Writes into the object UserManager.getUserInfo returns, so later reads
						// of it, such as update, see the new name, avatar, brief and id.
						UserInfo userInfo = mUserManager.getUserInfo();
						userInfo.nickName = name;
						userInfo.avatar = avatar;
						UserCenter.this.avatar = userInfo.avatar;
						userInfo.brief = pass.getString("brief");
						userInfo.id = pass.getString("id");
						
						nicknameTxt.setText(name);
						GalHttpRequest reqeust = GalHttpRequest.requestWithURL(mActivity,avatar);
						reqeust.startAsynRequestBitmap(new MyImageCallBack(figureImg,avatar));
		
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void failed(String error) {
				
			}

		});
	}

	
	private void showClearCacheDialog(){
		AlertDialog.Builder builder=new AlertDialog.Builder(mActivity);
		builder.setMessage("您确认要清除缓存吗？");
		builder.setPositiveButton("清除", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Clears the CacheOpenHelper database; the image files under the SD-card cache
				// directory are not removed here.
				mCacheOpenHelper.clearDatabase();
				Toast.makeText(mActivity, "清除缓存成功", Toast.LENGTH_SHORT).show();
			}
		});
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
			}
		});
		builder.show();
	}
	
	private void showExitDialog(){
		AlertDialog.Builder builder =new AlertDialog.Builder(mActivity);
		builder.setMessage("您确定要退出本账号吗？");
		builder.setPositiveButton("退出", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The unbind request reads and sends the token before the activity finishes and
				// LoginActivity opens; its result is ignored.
				UserCenter.this.unbindPush();
				Intent intent = new Intent();
				intent.setClass(mActivity, LoginActivity.class);
				mActivity.startActivity(intent);
				mActivity.finish();
			}
		});
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		
		builder.show();
	}
	
	private void showDownLoadDialog(){
		AlertDialog.Builder builder =new AlertDialog.Builder(mActivity);
		builder.setMessage("检测到新版本,是否更新？");
		builder.setPositiveButton("更新", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Fixed SD-card path that the updater writes to and that onDownloadCompleted
				// receives and verifies.
				String savedPath = FileManager.getSDCardPath()
						+ "/com.lorredor.shequxia/update.apk";
				// The download starts before the dialog exists; mCallback reaches downloadDialog
				// once progress or completion is reported.
				updater.downLoadVersion(currentVersion.downloadUrl, savedPath);
				downloadDialog = new DownloadDialog(mActivity);
				downloadDialog.show();
			}
		});
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		builder.show();
	}
	
	private void unbindPush() {

		GalHttpRequest request = GalHttpRequest.requestWithURL(mActivity,
				UNBIND_URL);
		request.setPostValueForKey("_token", mUserManager.getUserInfo().token);
		request.startAsynRequestString(new GalHttpRequest.GalHttpLoadTextCallBack() {

			@Override
			public void textLoaded(String result) {
				try {
					JSONObject jsonObject = new JSONObject(result);
					// flag is read only to see that the reply parses; its value and any failure
					// are ignored.
					jsonObject.getInt("flag");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void failed(String error) {
				
			}

		});
	}

}
