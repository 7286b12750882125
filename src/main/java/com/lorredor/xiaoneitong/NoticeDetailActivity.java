/*
 * Shows one notice, chosen by the "id" intent extra, taken from the notice cache. It scans the
 * cached list for a matching noticeId and fills the title, time and web view from the first match.
 * If nothing matches, the views stay as the layout left them.
 */
package com.lorredor.xiaoneitong;

import android.os.Bundle;
import android.webkit.WebView;
import android.widget.TextView;

import com.lorredor.cache.CacheOpenHelper;
import com.lorredor.data.NoticeItem;

/**
 * 通知详情：从通知缓存中取出对应id的通知，显示标题、时间和正文
 */
public class NoticeDetailActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_notice_detail);
		init();
	}

	@Override
	protected void init() {
		initBack();
		// NoticeActivity刚把通知列表写入缓存，这里按id查找
		String noticeId = getIntent().getStringExtra("id");
		CacheOpenHelper cacheHelper = new CacheOpenHelper(this);
		// The scan stops at the first match, so with duplicate ids only the earliest cached entry
		// is shown.
		for (NoticeItem notice : cacheHelper.getNoticeCache()) {
			if (notice.noticeId.equals(noticeId)) {
				((TextView) findViewById(R.id.title_txt)).setText(notice.subject);
				((TextView) findViewById(R.id.time_txt)).setText(notice.createTime);
				// 正文按html显示，纯文本的换行转成<br/>
				((WebView) findViewById(R.id.notice_webview)).loadDataWithBaseURL(null,
						notice.body.replace("\n", "<br/>"), "text/html", "utf-8", null);
				break;
			}
		}
		// The helper is closed after the loop whether or not a match was found.
		cacheHelper.close();
	}
}
