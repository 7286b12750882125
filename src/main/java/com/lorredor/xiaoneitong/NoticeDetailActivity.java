package com.lorredor.xiaoneitong;

import android.os.Bundle;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.Toast;

import com.lorredor.cache.CacheOpenHelper;
import com.lorredor.data.NoticeItem;

import java.util.ArrayList;

/**
 * 通知详情：从通知缓存中取出对应id的通知，显示标题、时间和正文
 */
public class NoticeDetailActivity extends BaseActivity {

	private TextView subjectTxt;
	private TextView timeTxt;
	private WebView bodyView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_notice_detail);
		init();
	}

	@Override
	protected void init() {
		initBack();
		subjectTxt = (TextView) findViewById(R.id.title_txt);
		timeTxt = (TextView) findViewById(R.id.time_txt);
		bodyView = (WebView) findViewById(R.id.notice_webview);

		String noticeId = getIntent().getStringExtra("id");
		NoticeItem notice = findNotice(noticeId);
		if (notice == null) {
			Toast.makeText(getApplicationContext(), "该通知不存在", Toast.LENGTH_SHORT).show();
			return;
		}
		subjectTxt.setText(notice.subject);
		timeTxt.setText(notice.createTime);
		String body = notice.body == null ? "" : notice.body;
		// 正文按html显示，纯文本的换行转成<br/>
		bodyView.loadDataWithBaseURL(null, body.replace("\n", "<br/>"), "text/html", "utf-8", null);
	}

	/** NoticeActivity刚把通知列表写入缓存，这里按id查找 */
	private NoticeItem findNotice(String noticeId) {
		if (noticeId == null) {
			return null;
		}
		CacheOpenHelper cacheHelper = new CacheOpenHelper(this);
		ArrayList<NoticeItem> notices = cacheHelper.getNoticeCache();
		cacheHelper.close();
		for (NoticeItem item : notices) {
			if (noticeId.equals(item.noticeId)) {
				return item;
			}
		}
		return null;
	}
}
