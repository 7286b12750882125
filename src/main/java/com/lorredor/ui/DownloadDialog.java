/*
 * A dialog in a custom style that shows download progress as both a bar and a text line.
 * setProgress updates the two together.
 */
package com.lorredor.ui;

import android.app.Dialog;
import android.content.Context;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lorredor.xiaoneitong.R;

public class DownloadDialog extends Dialog{
	
	private Context mContext;
	private ProgressBar downloadProgress;
	private TextView progressTxt;

	public DownloadDialog(Context context) {
		super(context, R.style.dialog);
		mContext = context;
		setContentView(R.layout.dialog_download_progress);
		progressTxt = (TextView)findViewById(R.id.progress_txt);
		downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
	}
	
	public void setProgress(int progress){
		downloadProgress.setProgress(progress);
		// The value is passed to the bar unchanged and shown as a percentage. For example, 42
		// displays "当前下载进度:42%".
		progressTxt.setText("当前下载进度:"+progress+"%");
	}
}
