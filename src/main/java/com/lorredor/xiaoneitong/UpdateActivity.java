/*
 * Shows the installed and latest app versions and lets the user start downloading an update. init
 * looks up the views and immediately calls checkVersion, which shows a progress indicator and asks
 * a ClientUpdater for version data. The updater reports back through updateCallback, whose
 * handlers switch to the UI thread before touching views. When a newer version exists, its
 * download URL is kept in downloadUrl, and a tap on the update button hands that URL and a local
 * file path to the same ClientUpdater.
 */
package com.lorredor.xiaoneitong;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.lorredor.util.ClientUpdater;
import com.lorredor.util.Config;
import com.lorredor.util.FileManager;

public class UpdateActivity extends BaseActivity implements View.OnClickListener {

	private TextView currentVerTxt;
	private TextView newlyVerTxt;
	private TextView downloadUrlTxt;
	private Button updateBtn;
	/**
	 * Created in checkVersion and reused by onClick for the download, so the download depends on a
	 * check having run first.
	 */
	private ClientUpdater clientUpdater;
	private String downloadUrl;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before init, because init finds its views with findViewById and
		// would get null without it.
		setContentView(R.layout.activity_update);

		init();
	}

	@Override
	protected void init() {
		super.init();
		setTitleText(getString(R.string.check_version));
		hideRightImage();

		currentVerTxt = (TextView) findViewById(R.id.installed_version_txt);
		newlyVerTxt = (TextView) findViewById(R.id.lastest_verstion_txt);
		downloadUrlTxt = (TextView) findViewById(R.id.download_url_txt);
		updateBtn = (Button) findViewById(R.id.update_btn);
		updateBtn.setOnClickListener(this);

		checkVersion();
	}

	private void checkVersion() {
		showProgress();
		clientUpdater = new ClientUpdater(this,
				"https://api.server.example/app/index/getversion");
		clientUpdater.setCallback(updateCallback);
		clientUpdater.checkVersion();
	}

	private ClientUpdater.Callback updateCallback = new ClientUpdater.Callback() {

		@Override
		public void onGetVersion(final String clientVesion,
				final ClientUpdater.Version currentVersion, final boolean shouldUpdate) {
			// Callbacks are moved onto the UI thread because they change views and dismiss the
			// progress indicator.
			runOnUiThread(new Runnable() {

				@Override
				public void run() {

					dismissProgress();
					// With no update, only the installed version stays visible and downloadUrl
					// stays null.
					if (!shouldUpdate) {
						updateBtn.setVisibility(View.GONE);
						newlyVerTxt.setVisibility(View.GONE);
						downloadUrlTxt.setVisibility(View.GONE);
						currentVerTxt.setText(String.format(
								getString(R.string.lasest_installed),
								clientVesion));
					} else {
						currentVerTxt
								.setText(String.format(
										getString(R.string.installed_version),
										clientVesion));
						newlyVerTxt.setText(String.format(
								getString(R.string.latest_version),
								currentVersion.versionName));
						downloadUrlTxt.setText(String.format(
								getString(R.string.website),
								currentVersion.downloadUrl));
						// remembered for the update button
						downloadUrl = currentVersion.downloadUrl;
					}
				}
			});
		}

		@Override
		public void onFailed(String description) {
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					dismissProgress();
					Toast.makeText(UpdateActivity.this,
							R.string.check_version_failed, Toast.LENGTH_SHORT)
							.show();
				}
			});
		}

		@Override
		public void onDownloading(int progress) {
		}

		@Override
		public void onDownloadCompleted(String savedPath) {
		}
	};

	@Override
	public void onClick(View v) {
		// no version known yet, or checking it failed: nothing to download
		if (downloadUrl == null) {
			return;
		}
		// The target path is the SD card root, a slash, the package name, then Config.DATA_PATH
		// and Config.UPDATE_NAME joined with no added separator, so any slashes between them must
		// come from those constants.
		clientUpdater.downLoadVersion(downloadUrl,
				FileManager.getSDCardPath() + "/" + getPackageName() + Config.DATA_PATH
						+ Config.UPDATE_NAME);
	}

}
