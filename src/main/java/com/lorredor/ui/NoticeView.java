/*
 * Builds the notice tab: it shows unread-count badges on five panels and, when any panel is
 * tapped, opens the matching activity. getView inflates the layout once and calls init, which
 * wires the click listener and looks up the badge TextViews. showNotice keeps the counts it was
 * given, and onClick later reads a panel's count from them. onClick hides that panel's badge,
 * hands its count to MainActivity.minusNotice and zeroes it.
 */
package com.lorredor.ui;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorredor.data.NoticeNumStruct;
import com.lorredor.xiaoneitong.ClassNoticeActivity;
import com.lorredor.xiaoneitong.CollegeNoticeActivity;
import com.lorredor.xiaoneitong.CommonNoticeActivity;
import com.lorredor.xiaoneitong.JournalActivity;
import com.lorredor.xiaoneitong.MainActivity;
import com.lorredor.xiaoneitong.MessageActivity;
import com.lorredor.xiaoneitong.R;
import com.lorredor.xiaoneitong.SchoolNoticeActivity;

/**
 * ―…”Ô»∫ + noticeView
 */
public class NoticeView extends BaseUi implements View.OnClickListener {

	/**
	 * Count badges, one per panel; showNotice hides each badge whenever its count is zero.
	 */
	private TextView schoolNumTxt;
	private TextView collegeNumTxt;
	private TextView classNumTxt;
	private TextView messageNumTxt;
	private TextView noticeNumTxt;
	private TextView journalNumTxt;
	/**
	 * Holds the counts last passed to showNotice, or this default instance before any call.
	 * showNotice stores the caller's reference rather than a copy, so the zeroes written in
	 * onClick also land in the caller's object.
	 */
	private NoticeNumStruct noticeNumStruct = new NoticeNumStruct();

	public NoticeView(MainActivity activity) {
		super(activity);
	}

	/**
	 * Inflation and wiring happen only on the first call, and later calls return the same content.
	 * So init runs once, and the badge fields stay null until getView has been called.
	 */
	public View getView() {
		if (content == null) {
			content = LayoutInflater.from(mActivity).inflate(
					R.layout.view_notice, null);
			setTitleText(mActivity.getString(R.string.notice));
			init();
		}
		return content;
	}

	@Override
	protected void init() {
		LinearLayout schoolNoticePanel = (LinearLayout) content
				.findViewById(R.id.school_notice_panel);
		LinearLayout collegeNoticePanel = (LinearLayout) content
				.findViewById(R.id.college_notice_panel);
		LinearLayout classNoticePanel = (LinearLayout) content
				.findViewById(R.id.class_notice_panel);
		LinearLayout noticePanel = (LinearLayout) content
				.findViewById(R.id.notice_panel);
		LinearLayout messagePanel = (LinearLayout) content
				.findViewById(R.id.message_panel);
		LinearLayout journalPanel = (LinearLayout) content
				.findViewById(R.id.journal_panel);
		// All six panels share this listener, and onClick tells them apart by view id.
		schoolNoticePanel.setOnClickListener(this);
		collegeNoticePanel.setOnClickListener(this);
		classNoticePanel.setOnClickListener(this);
		noticePanel.setOnClickListener(this);
		messagePanel.setOnClickListener(this);
		journalPanel.setOnClickListener(this);

		// 初始化显示数字
		schoolNumTxt = (TextView) content.findViewById(R.id.school_num_txt);
		collegeNumTxt = (TextView) content.findViewById(R.id.college_num_txt);
		classNumTxt = (TextView) content.findViewById(R.id.class_num_txt);
		noticeNumTxt = (TextView) content.findViewById(R.id.notice_num_txt);
		messageNumTxt = (TextView) content.findViewById(R.id.message_num_txt);
	}
	
	/**
	 * ÏÔÊ¾¼ÆÊý
	 * @param notice 
	 */
	public void showNotice(NoticeNumStruct notice) {
		// The same rule applies to each count: a nonzero value shows the badge with the number as
		// text, and zero hides it. For example, schoolNum 3 shows "3", while schoolNum 0 removes
		// the badge from the layout.
		noticeNumStruct = notice;
		if (notice.schoolNum != 0) {
			schoolNumTxt.setVisibility(View.VISIBLE);
			schoolNumTxt.setText(notice.schoolNum + "");
		} else {
			schoolNumTxt.setVisibility(View.GONE);
		}
		if (notice.collegeNum != 0) {
			collegeNumTxt.setVisibility(View.VISIBLE);
			collegeNumTxt.setText(notice.collegeNum + "");
		} else {
			collegeNumTxt.setVisibility(View.GONE);
		}
		if (notice.classNum != 0) {
			classNumTxt.setVisibility(View.VISIBLE);
			classNumTxt.setText(notice.classNum + "");
		} else {
			classNumTxt.setVisibility(View.GONE);
		}
		if (notice.noticeNum != 0) {
			noticeNumTxt.setVisibility(View.VISIBLE);
			noticeNumTxt.setText(notice.noticeNum + "");
		} else {
			noticeNumTxt.setVisibility(View.GONE);
		}
		if (notice.messageNum != 0) {
			messageNumTxt.setVisibility(View.VISIBLE);
			messageNumTxt.setText(notice.messageNum + "");
		} else {
			messageNumTxt.setVisibility(View.GONE);
		}
	}

	@Override
	public void onClick(View v) {
		// Each branch fills this one Intent, which is started after the switch. The school,
		// college and class panels add a notice_type extra of "1", "2" or "3". The journal panel
		// opens its activity without touching any count.
		Intent intent = new Intent();
		switch (v.getId()) {
		case R.id.school_notice_panel:
			intent.setClass(mActivity, SchoolNoticeActivity.class);
			intent.putExtra("notice_type", "1");
			// Hides the badge and passes this panel's last shown count to the activity once, then
			// clears it, so a second tap takes nothing more off.
			schoolNumTxt.setVisibility(View.GONE);
			mActivity.minusNotice(noticeNumStruct.schoolNum);
			noticeNumStruct.schoolNum = 0;
			break;
		case R.id.college_notice_panel:
			intent.setClass(mActivity, CollegeNoticeActivity.class);
			intent.putExtra("notice_type", "2");
			collegeNumTxt.setVisibility(View.GONE);
			mActivity.minusNotice(noticeNumStruct.collegeNum);
			noticeNumStruct.collegeNum = 0;
			break;
		case R.id.class_notice_panel:
			intent.setClass(mActivity, ClassNoticeActivity.class);
			intent.putExtra("notice_type", "3");
			classNumTxt.setVisibility(View.GONE);
			mActivity.minusNotice(noticeNumStruct.classNum);
			noticeNumStruct.classNum = 0;
			break;
		case R.id.notice_panel:
			intent.setClass(mActivity, CommonNoticeActivity.class);
			noticeNumTxt.setVisibility(View.GONE);
			mActivity.minusNotice(noticeNumStruct.noticeNum);
			noticeNumStruct.noticeNum = 0;
			break;
		case R.id.message_panel:
			intent.setClass(mActivity, MessageActivity.class);
			messageNumTxt.setVisibility(View.GONE);
			mActivity.minusNotice(noticeNumStruct.messageNum);
			noticeNumStruct.messageNum = 0;
			break;
		case R.id.journal_panel:
			intent.setClass(mActivity, JournalActivity.class);
			break;
		}
		mActivity.startActivity(intent);
	}

}
