/*
 * Shows one post with its comments and lets the user comment, reply, delete, and view the post's
 * pictures full screen. init reads the post id from the intent, builds the header view and comment
 * adapter, and calls getPost, whose single response fills the header, the first page of comments,
 * the pictures and the paging cursor. Further pages come from getComment, driven by the shared
 * lastId and isHasMore fields. postComment sends the text together with replyId, and the delete
 * dialogs lead to deleteTopic or deleteReply. Every request is an asynchronous GalHttpRequest
 * whose JSON reply counts as success only when "flag" is 0; otherwise the server's "msg" is shown
 * as a toast.
 */
package com.lorredor.xiaoneitong;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galhttprequest.GalHttpRequest;
import com.lorredor.data.CommentItem;
import com.lorredor.data.NoticeDetail;
import com.lorredor.ui.CommentAdapter;
import com.lorredor.ui.ExpressionAdapter;
import com.lorredor.ui.ExpressionPagerAdapter;
import com.lorredor.ui.NoticeDetailView;
import com.lorredor.ui.PictureAdapter;
import com.lorredor.util.SmileUtils;
import com.lorredor.view.ExpandGridView;
import com.lorredor.view.MyViewPager;
import com.lorredor.view.MyViewPager.OnChildClickListener;
import com.lorredor.view.OnRefreshListener;
import com.lorredor.view.RefreshListView;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 帖子详情和评论
 */
public class TopicActivity extends BaseActivity {

	/**
	 * Holds the loaded comments and also carries noticeDetailView as its header, which is why list
	 * positions are offset from adapter indices in the click handlers.
	 */
	private CommentAdapter mAdapter;
	private RefreshListView commentList;
	
	private EditText commentEdt;
	private ImageView emotionBtn;
	/**
	 * Emoji names "ee_1" to "ee_100", which getGridChildView cuts into five pages of 20.
	 */
	private List<String> reslist;
	private ViewPager expressionViewpager;
	private LinearLayout expressionContainer;
	private LinearLayout picturePanel;
	/**
	 * Full-screen picture pager inside picturePanel; it gets its adapter lazily in showPictures.
	 */
	private MyViewPager tabContent;
	private TextView sendBtn;
	
	private NoticeDetailView noticeDetailView;
	
	/**
	 * Read from the intent extra POST_ID_KEY and sent as "pid" with every post and comment
	 * request.
	 */
	private String postId;
	/**
	 * Set from the post's "creator" field and compared with the current user's id to decide
	 * whether deleteBtn is shown.
	 */
	private String creatorId;
	
	/**
	 * Picture paths filled by parsePicture; it is null until getPost succeeds, and showPictures
	 * builds its adapter from it.
	 */
	private ArrayList<String> images;
	private PictureAdapter mPictureAdapter;
	
	private TextView deleteBtn;
	
	/**
	 * Updated from each response's "hasMore"; while false, load-more stops the spinner without
	 * sending a request.
	 */
	private boolean isHasMore = true;
	private int currentPageId = 0;
	
	private static final String GET_POST_URL = "https://campus.example/app/post/get";
	private static final String GET_COMMENT_URL = "https://campus.example/app/post/getComments";
	private static final String REPLY_URL = "https://campus.example/app/comment/create";
	private static final String DELETE_TOPIC_URL = "https://campus.example/app/post/delete";
	private static final String DELETE_REPLY_URL = "https://campus.example/app/comment/delete";
	
	public static final String POST_ID_KEY = "post_id";
	
	/**
	 * True only while the post delete dialog is open; either dialog button or the back key clears
	 * it.
	 */
	private boolean isShowDelete = false;
	/**
	 * "0" means a comment on the post itself; otherwise it holds the id of the comment being
	 * replied to, and it goes back to "0" after a successful send or replyTopic.
	 */
	private String replyId = "0";
	/**
	 * Paging cursor from the server's "lastid"; it is empty until the first response arrives, and
	 * each response replaces it so the next load-more continues after it.
	 */
	private String lastId = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_topic);
		
		// init must run after setContentView, because every findViewById in it depends on the
		// inflated layout.
		init();
	}

	@Override
	protected void init() {
		// Created before the adapter so that it can be handed to mAdapter.setView as the list
		// header.
		noticeDetailView = new NoticeDetailView(this);
		postId = getIntent().getStringExtra(POST_ID_KEY);
		
		noticeDetailView.setUserManager(mUserManager);
		commentEdt = (EditText) findViewById(R.id.comment_edt);
		// Tapping the text box closes the emoji panel, so the keyboard and the panel are not both
		// open.
		commentEdt.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				expressionContainer.setVisibility(View.GONE);
				emotionBtn.setBackgroundResource(R.drawable.ic_emotion_off);
			}
		});
		sendBtn = (TextView) findViewById(R.id.send_btn);
		deleteBtn = (TextView) findViewById(R.id.delete_btn);
		
		sendBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Blank or whitespace-only text is ignored here; postComment also trims the text
				// before sending it.
				String comment = commentEdt.getText().toString();
				// 不能发送空内容
				if(TextUtils.isEmpty(comment) || comment.trim().equals("")) {
				} else {
					postComment();
				}
			}
		});
		
		deleteBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showDeleteConfirm();
			}
		});
		
		commentList = (RefreshListView) findViewById(R.id.comment_list);
		commentList.setOnRefreshListener(new OnRefreshListener() {
			
			@Override
			public void onRefresh() {
				// Pull-down refresh only ends the spinner and reloads nothing; new comments arrive
				// only through load-more.
				commentList.onRefreshFinish();
			}
			
			@Override
			public void onLoadMoring() {
				if(isHasMore) {
					// The stored cursor is passed in, so the request returns the comments after
					// the last one already loaded.
					getComment(lastId);
				} else {
					commentList.onRefreshFinish();
				}
			}
		});
		
		commentList.setOnItemLongClickListener(new OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The first two list positions are not comments, so position 2 maps to adapter
				// item 0, position 3 to item 1, and so on. The delete dialog opens only for the
				// user's own comments.
				if(position >= 2 && commentList.isItemClicked()) {
					CommentItem comment = (CommentItem) mAdapter.getItem(position - 2);
					if(comment.creatorId.equals(mUserManager.getUserInfo().id)) {
						showReplyDelete(comment.id);
					}
				}
				// Returning true consumes the long press, so the item click handler does not also
				// fire and start a reply.
				return true;
			}
		});
		
		commentList.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				if(position >= 2 && commentList.isItemClicked()) {
					CommentItem comment = (CommentItem) mAdapter.getItem(position - 2);
					// 点击默认是对别人的评论回复
					if(!comment.creatorId.equals(mUserManager.getUserInfo().id)) {
						// Only other people's comments start a reply. The box is prefilled with
						// "回复" plus the name, and the caret moves to the end so typing continues
						// after the prefix.
						replyId = comment.id;
						commentEdt.setText("回复" + comment.name + ":");
						commentEdt.setSelection(commentEdt.getText().toString().length());
						commentEdt.requestFocus();
					}
				}
			}
		});
		
		// The adapter is bound to the list and given the header before setAdapter, so the first
		// draw already includes the post detail.
		mAdapter = new CommentAdapter(this);
		mAdapter.setBindedList(commentList);
		mAdapter.setView(noticeDetailView);
		commentList.setAdapter(mAdapter);

		// The post request starts before the picture and emoji setup. Its callbacks only use views
		// that init has already assigned.
		getPost();
		initBack();
		initImage();
		initEmotion();
	}
	
	/**
	 * Starts a reply to the post itself by resetting the reply target to "0", clearing the box and
	 * focusing it.
	 */
	public void replyTopic() {
		replyId = "0";
		commentEdt.setText("");
		commentEdt.setSelection(commentEdt.getText().toString().length());
		commentEdt.requestFocus();
	}

	/**
	 * 初始化表情
	 */
	private void initEmotion() {
		// Exactly 100 names feed five pages of 20. Page i takes indices (i-1)*20 to i*20-1, so
		// page 3 gets ee_41 to ee_60. A count below 100 would make subList throw.
		reslist = getExpressionRes(100);
		expressionViewpager = (ViewPager) findViewById(R.id.vPager);
		expressionContainer = (LinearLayout) findViewById(R.id.ll_face_container);
		
		List<View> views = new ArrayList<View>();
		View gv1 = getGridChildView(1);
		View gv2 = getGridChildView(2);
		View gv3 = getGridChildView(3);
		View gv4 = getGridChildView(4);
		View gv5 = getGridChildView(5);
		
		views.add(gv1);
		views.add(gv2);
		views.add(gv3);
		views.add(gv4);
		views.add(gv5);
		
		expressionViewpager.setAdapter(new ExpressionPagerAdapter(views));
		emotionBtn = (ImageView) findViewById(R.id.emotion_btn);
		emotionBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(expressionContainer.getVisibility() == View.VISIBLE) {
					expressionContainer.setVisibility(View.GONE);
					emotionBtn.setBackgroundResource(R.drawable.ic_emotion_off);
				} else {
					// The keyboard is hidden before the panel opens, but only when something has
					// focus to take the window token from.
					if (getWindow().getAttributes().softInputMode != LayoutParams.SOFT_INPUT_STATE_HIDDEN
							&& getCurrentFocus() != null) {
						InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
						inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
								InputMethodManager.HIDE_NOT_ALWAYS);
					}
					expressionContainer.setVisibility(View.VISIBLE);
					emotionBtn.setBackgroundResource(R.drawable.ic_emotion_on);
				}
			}
		});
	}
	
	/**
	 * Builds the names "ee_1" up to "ee_" plus getSum in order; a getSum of 0 or less gives an
	 * empty list.
	 */
	public List<String> getExpressionRes(int getSum){
		List<String> reslist = new ArrayList<String>();
		for(int x = 1; x <= getSum; x++) {
			String filename = "ee_" + x;
			reslist.add(filename);
		}
		return reslist;
	}
	
	/**
	 * 获取表情的gridview的子view
	 * 
	 * @param i
	 * @return
	 */
	private View getGridChildView(int i) {
		// Each page shows its 20 emoji plus a delete key as the 21st cell.
		View view = View.inflate(this, R.layout.expression_gridview, null);
		ExpandGridView gv = (ExpandGridView) view.findViewById(R.id.gridview);
		List<String> list = new ArrayList<String>();
		list.addAll(reslist.subList((i-1)*20, i*20 ));
		list.add("delete_expression");
		final ExpressionAdapter expressionAdapter = new ExpressionAdapter(this, 1, list);
		gv.setAdapter(expressionAdapter);
		gv.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				String filename = expressionAdapter.getItem(position);
				try {
					// Any other cell names a public static field of SmileUtils. The field is read
					// by reflection, its value is turned into styled text and appended at the end
					// of the box. A missing field lands in the catch and inserts nothing.
					if (filename != "delete_expression") { // 不是删除键，显示表情
						// 这里用的反射，所以混淆的时候不要混淆SmileUtils这个类
						Class<?> clz = Class.forName("com.lorredor.util.SmileUtils");
						Field field = clz.getField(filename);
						commentEdt.append(SmileUtils.getSmiledText(TopicActivity.this, (String) field.get(null)));
					} else { // 删除文字或者表情
						if (!TextUtils.isEmpty(commentEdt.getText())) {

							// The delete key works backward from the caret. If the text from the
							// last "[" to the caret is a known emoji key, that whole span is
							// removed; otherwise one character is. For example, with "hi[abc]" and
							// the caret at 7, i is 2, and if "[abc]" is a key, characters 2 to 6
							// go and "hi" remains.
							int selectionStart = commentEdt.getSelectionStart();// 获取光标的位置
							// With the caret at 0 there is nothing before it, so nothing is
							// deleted.
							if (selectionStart > 0) {
								String body = commentEdt.getText().toString();
								String tempStr = body.substring(0, selectionStart);
								int i = tempStr.lastIndexOf("[");// 获取最后一个表情的位置
								if (i != -1) {
									CharSequence cs = tempStr.substring(i, selectionStart);
									if (SmileUtils.containsKey(cs.toString()))
										commentEdt.getEditableText().delete(i, selectionStart);
									else
										commentEdt.getEditableText().delete(selectionStart - 1, selectionStart);
								} else {
									commentEdt.getEditableText().delete(selectionStart - 1, selectionStart);
								}
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		return view;
	}
	
	private void showReplyDelete(final String replyId) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("您确定要该评论吗？");
		// The "删除" label sits on the negative button and is the one that deletes; the "取消" button
		// only closes the dialog.
		builder.setNegativeButton("删除", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				deleteReply(replyId);
			}
		});
		builder.setPositiveButton("取消", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		builder.show();
	}
	
	private void deleteReply(final String id) {
		// Sends the user token and the comment id. On flag 0 the comment is removed from the
		// adapter by id, with no reload; otherwise the server message is shown.
		GalHttpRequest request = GalHttpRequest.requestWithURL(this, DELETE_REPLY_URL);
		request.setPostValueForKey("_token", mUserManager.getUserInfo().token);
		request.setPostValueForKey("id", id);
		showProgress();
		request.startAsynRequestString(new GalHttpRequest.GalHttpLoadTextCallBack() {
			
			@Override
			public void textLoaded(String result) {
				try {
					// The progress dialog is dismissed before parsing, so it closes even when the
					// reply is not valid JSON.
					dismissProgress();
					JSONObject jsonObject = new JSONObject(result);
					int retCode = jsonObject.getInt("flag");
					if(retCode != 0) {
						String msg = jsonObject.getString("msg");
						Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
					} else {
						mAdapter.remove(id);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			@Override
			public void failed(String error) {
				dismissProgress();
				Toast.makeText(getApplicationContext(), "操作失败", Toast.LENGTH_SHORT).show();
			}
		});
	}
	
	private void showDeleteConfirm() {
		isShowDelete = true;
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("您确定要删除此帖吗？");
		builder.setNegativeButton("删除", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				deleteTopic(postId);
				isShowDelete = false;
			}
		});
		builder.setPositiveButton("取消", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				isShowDelete = false;
			}
		});
		builder.show();
	}
	
	private void deleteTopic(final String topicId) {
		// Same request shape as deleteReply but for the post. On success the activity finishes,
		// since the post it shows no longer exists.
		GalHttpRequest request = GalHttpRequest.requestWithURL(this, DELETE_TOPIC_URL);
		request.setPostValueForKey("_token", mUserManager.getUserInfo().token);
		request.setPostValueForKey("id", topicId);
		showProgress();
		request.startAsynRequestString(new GalHttpRequest.GalHttpLoadTextCallBack() {
			
			@Override
			public void textLoaded(String result) {
				try {
					dismissProgress();
					JSONObject jsonObject = new JSONObject(result);
					int retCode = jsonObject.getInt("flag");
					if(retCode != 0) {
						String msg = jsonObject.getString("msg");
						Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
					} else {
						mAdapter.remove(topicId);
						Toast.makeText(getApplicationContext(), "删除帖子成功", Toast.LENGTH_SHORT).show();
						finish();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			@Override
			public void failed(String error) {
				dismissProgress();
				Toast.makeText(getApplicationContext(), "操作失败", Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * 查看图片
	 */
	private void initImage() {
		picturePanel = (LinearLayout) findViewById(R.id.picture_panel);
		tabContent = (MyViewPager) findViewById(R.id.tab_content);
		// Tapping any picture closes the full-screen panel; moving to another page loads that
		// page's picture through showPicture.
		tabContent.setOnChildClickListener(new OnChildClickListener() {
			
			@Override
			public void onChildClick(int position) {
				picturePanel.setVisibility(View.GONE);
			}
		});
		tabContent.setOnPageChangeListener(new OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int index) {
				showPicture(index);
			}
			
			@Override
			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {
			}
			
			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
	}
	
	/**
	 * 查看大图
	 * 
	 * @param position
	 *            起始位置
	 */
	public void showPictures(int position) {
		// Expects images to be set, which happens only after getPost has parsed the response. The
		// first call creates the adapter and loads the start picture. Later calls reuse the
		// adapter and only change the current page.
		picturePanel.setVisibility(View.VISIBLE);
		if (mPictureAdapter != null) {
			tabContent.setCurrentItem(position);
		}
		else {
			mPictureAdapter = new PictureAdapter(this, images);
			tabContent.setAdapter(mPictureAdapter);
			showPicture(position);
		}
	}
	
	/**
	 * 设置大图数据
	 * 
	 * @param index
	 *            当前图片的位置
	 */
	private void showPicture(int index) {
		// Loads the picture at index and then makes it the current page. mPictureAdapter must
		// already exist, which holds for both callers.
		mPictureAdapter.loadPicture(index);
		tabContent.setCurrentItem(index);
	}
	
	/**
	 * Sends the cursor as "lastid" with the post id and appends the returned page. The spinner is
	 * finished first in both callbacks, so it never stays stuck.
	 */
	private void getComment(final String lastId) {
		GalHttpRequest request = GalHttpRequest.requestWithURL(this, GET_COMMENT_URL);
		request.setPostValueForKey("_token", mUserManager.getUserInfo().token);
		request.setPostValueForKey("lastid", lastId);
		request.setPostValueForKey("pid", postId);

		request.startAsynRequestString(new GalHttpRequest.GalHttpLoadTextCallBack() {
			
			@Override
			public void textLoaded(String result) {
				commentList.onRefreshFinish();
				try {
					JSONObject jsonObject = new JSONObject(result);
					int retCode = jsonObject.getInt("flag");
					if(retCode != 0) {
						String msg = jsonObject.getString("msg");
						Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
						// A non-zero flag while paging closes the whole activity, not just the
						// load.
						finish();
					} else {
						JSONObject data = jsonObject.getJSONObject("data");
						// A "hasMore" of 0 means false and any other value means true.
						isHasMore = data.getInt("hasMore") == 0 ? false : true;
						// The field is named explicitly because the parameter lastId hides it
						// inside this callback.
						TopicActivity.this.lastId = data.getString("lastid");
						
						JSONArray commentArr = data.getJSONArray("comments");
						parseComment(commentArr);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			@Override
			public void failed(String error) {
				commentList.onRefreshFinish();
				Toast.makeText(getApplicationContext(), "获取数据失败", Toast.LENGTH_SHORT).show();
			}
		});
	}
	
	@Override
	public void onBackPressed() {
		isShowDelete = false;
		// The first back press only closes the picture panel; a later one leaves the activity.
		if (picturePanel.getVisibility() == View.VISIBLE) {
			picturePanel.setVisibility(View.GONE);
		} else {
			super.onBackPressed();
		}		
	}
	
	private void postComment() {
		final String comment = commentEdt.getText().toString().trim();
		
		GalHttpRequest request = GalHttpRequest.requestWithURL(this, REPLY_URL);
		request.setPostValueForKey("_token", mUserManager.getUserInfo().token);
		request.setPostValueForKey("pid", postId);
		request.setPostValueForKey("body", comment);
		// "0" posts a top-level comment; any other value replies to that comment.
		request.setPostValueForKey("reply", replyId);
		showProgress();
		request.startAsynRequestString(new GalHttpRequest.GalHttpLoadTextCallBack() {
			
			@Override
			public void textLoaded(String result) {
				try {
					dismissProgress();
					JSONObject jsonObject = new JSONObject(result);
					int retCode = jsonObject.getInt("flag");
					if(retCode != 0) {
						String msg = jsonObject.getString("msg");
						Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
					} else {
						JSONObject data = jsonObject.getJSONObject("data");
						JSONObject commentObj = data.getJSONObject("comment");
						
						// The server returns only the new id, so the item is built locally from
						// the sent text and the current user's profile instead of being reloaded.
						CommentItem item = new CommentItem();
						item.comment = comment;
						item.id = commentObj.getString("id");
						item.avatar = mUserManager.getUserInfo().avatar;
						item.name = mUserManager.getUserInfo().nickName;
						item.brief = mUserManager.getUserInfo().brief;
						item.creatorId = mUserManager.getUserInfo().id;
						// The time is the device's current time in month-day hour:minute form, not
						// a value from the server.
						SimpleDateFormat format = new SimpleDateFormat("MM-dd HH:mm");
						item.time = format.format(new Date());
						mAdapter.add(item);
						Toast.makeText(getApplicationContext(), "评论成功", Toast.LENGTH_SHORT).show();
						commentEdt.setText("");
						// Clearing the box and resetting the reply target means the next send is a
						// fresh top-level comment.
						replyId = "0";
						
						// Scrolls to the end of the list, where the new comment was just added.
						commentList.setSelection(mAdapter.getCount());
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			@Override
			public void failed(String error) {
				// On failure the progress dialog is closed, and the box keeps the text and the
				// reply target so the user can send again.
				dismissProgress();
			}
		});
	}

	private void getPost() {
		GalHttpRequest request = GalHttpRequest.requestWithURL(this, GET_POST_URL);
		request.setPostValueForKey("_token", mUserManager.getUserInfo().token);
		request.setPostValueForKey("pid", postId);
		showProgress();
		// One response carries the post, the like state, the creator, the group, the first page of
		// comments, the pictures and the paging cursor. A non-zero flag shows the message and
		// closes the activity.
		request.startAsynRequestString(new GalHttpRequest.GalHttpLoadTextCallBack() {
			
			@Override
			public void textLoaded(String result) {
				try {
					dismissProgress();
					JSONObject jsonObject = new JSONObject(result);
					int retCode = jsonObject.getInt("flag");
					if(retCode != 0) {
						String msg = jsonObject.getString("msg");
						Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
						finish();
					} else {
						JSONObject data = jsonObject.getJSONObject("data");
						JSONObject post = data.getJSONObject("post");

						int like = data.getInt("like");
						NoticeDetail noticeDetail = new NoticeDetail();
						// Only a like value of exactly 1 marks the post as liked; any other value
						// leaves the flag at its default.
						if (like == 1) {
							noticeDetail.isLiked = true;
						}
						
						JSONObject creator = data.getJSONObject("creator");
						JSONObject group = data.getJSONObject("group");
						
						JSONArray commentArr = data.getJSONArray("comments");
						JSONArray pictureArr = data.getJSONArray("images");
						
						// 是否还有更多评论
						isHasMore = data.getInt("hasMore") == 0 ? false : true;
						TopicActivity.this.lastId = data.getString("lastid");
						
						noticeDetail.title = post.getString("title");
						noticeDetail.fromGroup = group.getString("name");
						noticeDetail.body = post.getString("body");
						noticeDetail.likeNum = post.getInt("num_of_likes");
						noticeDetail.commentNum = post.getString("num_of_comments");
						noticeDetail.creatorName = creator.getString("name");
						noticeDetail.createTime = post.getString("create_time");
						noticeDetail.brief = creator.getString("brief");
						noticeDetail.creatorAvatar = creator.getString("avatar");
						
						creatorId = post.getString("creator");
						
						noticeDetailView.update(noticeDetail);
						noticeDetailView.setData(postId, creatorId);
						// The delete button starts hidden and is shown only when the post's
						// creator is the current user.
						if(creatorId.equals(mUserManager.getUserInfo().id)) {
							deleteBtn.setVisibility(View.VISIBLE);
						}
						
						// Comments are parsed before pictures. If any getter in this block throws,
						// the rest of the block is skipped and the header may already be partly
						// filled.
						parseComment(commentArr);
						parsePicture(pictureArr);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			@Override
			public void failed(String error) {
				dismissProgress();
				Toast.makeText(getApplicationContext(), "获取数据失败", Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * Converts one JSON page into CommentItems and hands them to the adapter in a single addData
	 * call; an empty array adds nothing.
	 */
	private void parseComment(final JSONArray commentArr) throws JSONException {
		int size = commentArr.length();
		ArrayList<CommentItem> comments = new ArrayList<CommentItem>();
		for (int index = 0; index < size; index++) {
			final JSONObject commentJson = commentArr.getJSONObject(index);
			CommentItem comment = new CommentItem();
			// The avatar has its own try, so a comment without "creatorAvatar" is still added. Any
			// other missing field throws out of the method and drops the whole page.
			try {
				comment.avatar = commentJson.getString("creatorAvatar");
			} catch (Exception e) {
				e.printStackTrace();
			}
			comment.name = commentJson.getString("creatorName");
			comment.time = commentJson.getString("create_time");
			comment.comment = commentJson.getString("comment");
			comment.creatorId = commentJson.getString("creator");
			comment.id = commentJson.getString("id");
			comment.brief = commentJson.getString("creatorBrief");
			comments.add(comment);
		}
		mAdapter.addData(comments);
	}

	/**
	 * Replaces images with the "file" path of each entry. Thumbnails are shown in the header only
	 * when at least one path exists, and an empty list leaves images empty but not null.
	 */
	private void parsePicture(final JSONArray pictureArr) throws JSONException {
		int size = pictureArr.length();
		images = new ArrayList<String>();
		for (int index = 0; index < size; index++) {
			final JSONObject pictureJson = pictureArr.getJSONObject(index);
			String path = pictureJson.getString("file");
			images.add(path);
		}
		
		if (images.size() > 0) {
			noticeDetailView.showPicture(images);
		}
	}
}
