/*
 * Wraps a dialog styled as a loading indicator, with show and hide aliases for callers.
 */
package com.lorredor.ui;

import android.app.Dialog;
import android.content.Context;

import com.lorredor.xiaoneitong.R;

/**
 * 加载中对话框：一个转圈的进度条和“加载中…”文字
 */
public class LoadingDialog extends Dialog {

	public LoadingDialog(Context context) {
		super(context, R.style.dialog);
		setContentView(R.layout.dialog_loading);
		// Touches outside the dialog do not dismiss it while loading.
		setCanceledOnTouchOutside(false);
	}

	public void showProgress() {
		show();
	}

	public void hideProgress() {
		dismiss();
	}
}
