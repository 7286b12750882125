/*
 * Runs a two-person chat screen: it loads the conversation history from the server, shows it in a
 * list with date and hour separator rows, sends typed messages, and polls for new ones once a
 * minute on a background thread. The history load must succeed first, because it fills the me and
 * friend profiles that later posts are matched against, and it is what starts the polling thread.
 * lastId is the shared cursor: the history, send and update responses each overwrite it, and the
 * next update or send posts it back. After each successful send or update, a clear request is
 * posted for the same conversation. A bottom panel of five emoticon pages inserts smileys into the
 * input box or deletes text before the cursor.
 */
package com.lorredor.xiaoneitong;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.galhttprequest.GalHttpRequest;
import com.galhttprequest.GalHttpRequest.GalHttpLoadTextCallBack;
import com.lorredor.cache.CacheOpenHelper;
import com.lorredor.data.ShortMessage;
import com.lorredor.ui.ChatAdapter;
import com.lorredor.ui.ExpressionAdapter;
import com.lorredor.ui.ExpressionPagerAdapter;
import com.lorredor.util.SmileUtils;
import com.lorredor.util.UserManager;
import com.lorredor.view.ExpandGridView;

import java.lang.reflect.Field;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatActivity extends BaseActivity {
    private ChatAdapter mAdapter;
    private ListView chatList;
    /**
     * Created only after a successful history load and stopped in onDestroy; it stays null until
     * then.
     */
    private UpdateThread mThread;
    /**
     * Filled by parseChater from the history response. A post is shown as mine when its passid
     * equals me.passId; any other passid is shown with the friend's name and avatar.
     */
    private Chater me = new Chater();
    private Chater friend = new Chater();
    /**
     * Server cursor of the newest post. It is empty until the history load sets it, then
     * overwritten by every send and by updates that do not report 0.
     */
    private String lastId = "";
    /**
     * Taken from the intent and sent only with update polls.
     */
    private String mid;
    /**
     * Identifies the other party; it is posted with every history, update, send and clear request.
     */
    private String to;
    private TextView titleTxt;
    private EditText inputEdt;
    private ImageView emotionBtn;
    
    private InputMethodManager manager;
    private ViewPager expressionViewpager;
    private LinearLayout expressionContainer;
    /**
     * Holds names ee_1 to ee_100 in order. getGridChildView slices it into pages of 20, so it must
     * be filled before the pages are built.
     */
    private List<String> reslist;
    
    /**
     * Local copy of the last loaded history, shown only when the history request fails and the
     * list is still empty.
     */
    private CacheOpenHelper mCacheHelper;
    
    /**
     * Intent extra keys read in init.
     */
    public static final String NICKNAME_KEY = "nickname"; 
    public static final String TO_KEY = "to"; 
    public static final String MID_KEY = "mid"; 
    
    public static final String SEND_MESSAGE_URL = "https://app.server.example/campus/message/send";
    public static final String CHAT_HISTORY_URL = "https://app.server.example/campus/message/post";
    public static final String CHAT_UPDATE_URL = "https://app.server.example/campus/message/newPost";
    public static final String CLEAR_URL = "https://app.server.example/campus/message/clear";
    
    /**
     * Profile of one participant; parseChater always sets id and passId to the same value.
     */
    private class Chater {
        public String id;
        public String name;
        public String avatar;
        public String passId;
    }
    
    private class UpdateThread extends Thread {
        /**
         * Milliseconds between polls: 60 * 1000 is one minute.
         */
        private static final int SLEEP_INTERVAL = 60 * 1000;
        /**
         * Marked volatile so that the flag set from the UI thread in onDestory is seen by the
         * polling loop.
         */
        private volatile boolean isDestory = false;
        
        /**
         * The interrupt wakes the thread from its sleep at once, so shutdown need not wait out the
         * minute.
         */
        private void onDestory() {
            isDestory = true;
            interrupt();
        }
        
        @Override
        public void run() {
            while(!isDestory) {
                try {
                    UpdateThread.sleep(SLEEP_INTERVAL);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // The flag is checked again after waking, so an interrupt from onDestory ends the
                // loop without one last request; the caught InterruptedException is only logged.
                if (!isDestory) {
                    getUpdate();
                }
            }
        }
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // mUserManager must be set before init, because getData reads the login token from it
        // straight away; the cache helper likewise must exist before the history callbacks use it.
        mUserManager = UserManager.getInstance(this);
        setContentView(R.layout.activity_chat);
        mCacheHelper = new CacheOpenHelper(this);
        init();
    }
    
    @Override
    protected void onDestroy() {
        // mThread is null if the history never loaded, hence the check; stopping it here keeps
        // polls from running after the screen is gone.
        if (mThread != null) {
            mThread.onDestory();
        }
        super.onDestroy();
    }
    
    @Override
    protected void init() {
        titleTxt = (TextView) findViewById(R.id.title_txt);
        
        chatList = (ListView) findViewById(R.id.chat_list);
        // Any change of scroll state closes both the keyboard and the emoticon panel.
        chatList.setOnScrollListener(new OnScrollListener() {
            
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                hideKeyboard();
                expressionContainer.setVisibility(View.GONE);
            }
            
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });
        
        mAdapter = new ChatAdapter(ChatActivity.this);
        chatList.setAdapter(mAdapter);
        
        inputEdt = (EditText) findViewById(R.id.input_edt);
        // Tapping the input box closes the emoticon panel and resets the panel button's icon to
        // its off state.
        inputEdt.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                expressionContainer.setVisibility(View.GONE);
                emotionBtn.setBackgroundResource(R.drawable.ic_emotion_off);
            }
        });
        
        Button sendBtn = (Button) findViewById(R.id.send_btn);
        sendBtn.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // The trimmed text is what gets sent. Input made only of whitespace is rejected
                // with a toast, and nothing is posted.
                String message = inputEdt.getText().toString();
                if (message == null || message.trim().equals("")) {
                    Toast.makeText(getApplicationContext(), "请输入发送内容", Toast.LENGTH_SHORT).show();
                } else {
                    sendMessage(message.trim());
                }
            }
        });
        
        // The extras must be read before getData, whose request posts to.
        String nickName = getIntent().getStringExtra(NICKNAME_KEY);
        to = getIntent().getStringExtra(TO_KEY);
        mid = getIntent().getStringExtra(MID_KEY);
        titleTxt.setText(nickName);
        // getData runs before initEmotion. The panel fields that initEmotion creates are only
        // touched by listeners that fire later, on user scrolls and taps.
        getData();
        initBack();
        initEmotion();
    }
    
  
    private void initEmotion() {
        manager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        // Must run before getGridChildView, which slices reslist.
        reslist = getExpressionRes(100);

        expressionViewpager = (ViewPager) findViewById(R.id.vPager);
        expressionContainer = (LinearLayout) findViewById(R.id.ll_face_container);

        // Five pages of 20 use exactly the 100 names built above; a sixth page would ask subList
        // for indices past 100 and throw.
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
        emotionBtn.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // Opening the panel hides the keyboard first; the button icon follows the panel
                // state, on when shown and off when hidden.
                if (expressionContainer.getVisibility() == View.VISIBLE) {
                    expressionContainer.setVisibility(View.GONE);
                    emotionBtn.setBackgroundResource(R.drawable.ic_emotion_off); 

                } else {
                    hideKeyboard();
                    expressionContainer.setVisibility(View.VISIBLE);
                    emotionBtn.setBackgroundResource(R.drawable.ic_emotion_on);
                }
            }
        });
    }
    
    private void hideKeyboard() {
        // Skips the call when the window's soft input mode is already SOFT_INPUT_STATE_HIDDEN, or
        // when nothing has focus, since hideSoftInputFromWindow needs the focused view's window
        // token.
        if (getWindow().getAttributes().softInputMode != WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN) {
            if (getCurrentFocus() != null)
                manager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }
    
    /**
     * Builds the names ee_1 through ee_getSum, counting from one; for example, getSum 3 gives
     * ee_1, ee_2, ee_3. A getSum of zero or less gives an empty list.
     */
    public List<String> getExpressionRes(int getSum) {
       List<String> reslist = new ArrayList<String>();
       for (int x= 1; x <= getSum; x++) {
            String filename = "ee_" + x;

            reslist.add(filename);

        }
        return reslist;

    }
    /**
     * Page i holds reslist indices (i - 1) * 20 up to but not including i * 20, so page 3 shows
     * ee_41 to ee_60, followed by a delete key as the 21st cell.
     */
    private View getGridChildView(int i) {
        View view = View.inflate(this, R.layout.expression_gridview, null);
        ExpandGridView gv = (ExpandGridView) view.findViewById(R.id.gridview);
        List<String> list = new ArrayList<String>();
        list.addAll(reslist.subList((i - 1) * 20, i * 20));
        list.add("delete_expression");
        final ExpressionAdapter expressionAdapter = new ExpressionAdapter(this, 1,
                list);
        gv.setAdapter(expressionAdapter);
        gv.setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String filename = expressionAdapter.getItem(position);
                try {
                    // A tapped name is read as a static String field of SmileUtils with that name;
                    // its value goes through getSmiledText and is appended at the end of the
                    // input, not at the cursor.
                    if (filename != "delete_expression") { // 不是删除键，显示表情
                        // 这里用的反射，所以混淆的时候不要混淆SmileUtils这个类
                        Class clz = Class.forName("com.lorredor.util.SmileUtils");
                        Field field = clz.getField(filename);
                        inputEdt.append(SmileUtils.getSmiledText(ChatActivity.this,
                                (String) field.get(null)));
                    } else { // 删除文字或者表情
                        // Deletes backwards from the cursor. When the text before the cursor has a
                        // '[' and the span from the last '[' to the cursor is a key SmileUtils
                        // knows, the whole span is removed at once; otherwise only the one
                        // character before the cursor goes. With the cursor at 0, nothing happens.
                        if (!TextUtils.isEmpty(inputEdt.getText())) {

                            int selectionStart = inputEdt.getSelectionStart();
                            if (selectionStart > 0) {
                                String body = inputEdt.getText().toString();
                                String tempStr = body.substring(0, selectionStart);
                                int i = tempStr.lastIndexOf("[");
                                if (i != -1) {
                                    CharSequence cs = tempStr.substring(i, selectionStart);
                                    if (SmileUtils.containsKey(cs.toString()))
                                        inputEdt.getEditableText().delete(i, selectionStart);
                                    else
                                        inputEdt.getEditableText().delete(selectionStart - 1, selectionStart);
                                } else {
                                    inputEdt.getEditableText().delete(selectionStart - 1, selectionStart);
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    // Any failure, such as no field with the tapped name, is only logged and
                    // leaves the input unchanged.
                    e.printStackTrace();
                }

            }
        });
        return view;
    }
    
    /**
     * Loads the full history once, at startup. On flag 0 it sets lastId and both profiles,
     * rebuilds the cache, adds the posts with separator rows, scrolls to the end and starts
     * polling. Any other flag only dismisses the progress.
     */
    private void getData() {
        showProgress();
        GalHttpRequest request = GalHttpRequest.requestWithURL(this, CHAT_HISTORY_URL);
        request.setPostValueForKey("_token", mUserManager.getUserInfo().token);
        request.setPostValueForKey("to", to);
        request.startAsynRequestString(new GalHttpLoadTextCallBack() {
            
            @Override
            public void textLoaded(String result) {
                dismissProgress();
                JSONObject jsonObject;
                try {
                    jsonObject = new JSONObject(result);
                    
                    int retCode = jsonObject.getInt("flag");
                    
                    if (retCode == 0) {
                        JSONObject data = jsonObject.getJSONObject("data");
                        JSONObject message = data.getJSONObject("message");
                        JSONObject passes = data.getJSONObject("passes");
                        JSONArray posts = data.getJSONArray("posts");
                        
                        lastId = data.getString("lastid");
                        
                        
                        // Must run before the loop, which compares each post's passid with
                        // me.passId.
                        parseChater(message, passes);
                        
                        ArrayList<ShortMessage> shortMessages = new ArrayList<ShortMessage>();
                        
                        int size = posts.length();
                        
                        // The old cache is wiped only once the response has parsed this far, so a
                        // request that fails earlier keeps the previous copy for failed() to show.
                        mCacheHelper.clearShortMessageCache();
                        
                        for (int i = 0; i < size; i++) {
                            ShortMessage shortMessage = new ShortMessage();
                            JSONObject post = posts.getJSONObject(i);
                            shortMessage.msgContent = post.getString("message");
                            
                            String passid = post.getString("passid");
                            shortMessage.passId = passid; 
                            
                            if (passid.equals(me.passId)) {
                                shortMessage.name = me.name;
                                shortMessage.figureImg = me.avatar;
                                shortMessage.isMe = true;
                            } else {
                                shortMessage.isMe = false;
                                shortMessage.name = friend.name;
                                shortMessage.figureImg = friend.avatar;
                            }
                            shortMessage.time = post.getString("create_time");
                            
                            // The first post always gets a date row before it. Times are expected
                            // as 'yyyy-MM-dd HH:mm:ss', and substring(5, 10) of the date half
                            // keeps 'MM-dd'.
                            if (i == 0) {
                                ShortMessage timeMessage = new ShortMessage();
                                
                                String[] patterns = shortMessage.time.split(" ");
                                
                                // If a time does not split into exactly a date and a clock part,
                                // the whole callback returns: nothing is added to the list, lastId
                                // and the profiles stay as set, and no polling thread starts.
                                if (patterns == null || patterns.length != 2) {
                                    return;
                                }
                                
                                timeMessage.type = ShortMessage.TYPE_TIME;
                                timeMessage.time = patterns[0].substring(5, 10);
                                shortMessages.add(timeMessage);
                            } else {
                                // Compared with the last row added, which is always a post here,
                                // since a post follows every separator.
                                ShortMessage lastMessage = shortMessages.get(shortMessages.size() - 1);
                                
                                // A change of calendar day gives a date row; otherwise a change of
                                // the hour field gives an 'HH:mm' row. For example, 09:59:00 then
                                // 10:01:00 gets a '10:01' row, while 10:01:00 then 10:58:00 gets
                                // none.
                                if (isMoreThan24(shortMessage, lastMessage)) {
                                    ShortMessage timeMessage = new ShortMessage();
                                    
                                    String[] patterns = shortMessage.time.split(" ");
                                    
                                    if (patterns == null || patterns.length != 2) {
                                        return;
                                    }
                                    
                                    timeMessage.type = ShortMessage.TYPE_TIME;
                                    timeMessage.time = patterns[0].substring(5, 10);
                                    shortMessages.add(timeMessage);
                                } else if (isMoreThan1(shortMessage, lastMessage)) {
                                    ShortMessage timeMessage = new ShortMessage();
                                    
                                    String[] patterns = shortMessage.time.split(" ");
                                    
                                    if (patterns == null || patterns.length != 2) {
                                        return;
                                    }
                                    
                                    timeMessage.type = ShortMessage.TYPE_TIME;
                                    timeMessage.time = patterns[1].substring(0, 5);
                                    shortMessages.add(timeMessage);
                                }
                            }
                            shortMessages.add(shortMessage);
                            
                            mCacheHelper.insertShortMessage(shortMessage, passid);
                        } 
                        // All rows are added in one batch, then the selection moves to the last
                        // row so the newest message is in view.
                        mAdapter.addData(shortMessages);
                        chatList.setSelection(mAdapter.getCount());
                        // No polling starts if the activity is already finishing, since onDestroy
                        // would not see a thread created after it ran.
                        if (!isFinishing()) {
                            mThread = new UpdateThread();
                            mThread.start();
                        }
                    }   
                } catch (Exception e) {
                    e.printStackTrace();
                    // Parse errors are routed to failed(), so a malformed response also falls back
                    // to the cache.
                    failed(e.toString());
                } 
            }
            
            @Override
            public void failed(String error) {
                dismissProgress();
                // The cache is shown only when the list is still empty, so a failure never
                // duplicates rows already displayed.
                if (mAdapter.getDataSize() == 0) {
                    ArrayList<ShortMessage> data = mCacheHelper.getShortMessageCache();
                    mAdapter.addData(data);
                }
            }
        });
    }
    
    /**
     * Returns true when the two times fall on different calendar days, whatever the gap: 23:59 and
     * 00:01 of the next day count, though only two minutes apart. Any parse failure counts as the
     * same day.
     */
    private boolean isMoreThan24(ShortMessage message, ShortMessage lastMessage) {
        // A new formatter is made per call; both times must match 'yyyy-MM-dd HH:mm:ss', or
        // parsing fails.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date date;
        try {
            date = format.parse(message.time);
            Date lastDate = format.parse(lastMessage.time);
            if (date.getYear() != lastDate.getYear() || date.getMonth() != lastDate.getMonth() || date.getDate() != lastDate.getDate()) {
                return true;
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
        
        return false;
    }
    
    /**
     * Returns true only when the hour fields differ: 10:59 and 11:00 differ, while 10:00 and 10:59
     * do not. It ignores the date, so callers check isMoreThan24 first. A parse failure gives
     * false.
     */
    private boolean isMoreThan1(ShortMessage message, ShortMessage lastMessage) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date date;
        try {
            date = format.parse(message.time);
            Date lastDate = format.parse(lastMessage.time);
            if (date.getHours() != lastDate.getHours()) {
                return true;
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
        
        return false;
    }
    
    /**
     * Called from the polling thread to fetch posts newer than lastId. New posts get no separator
     * rows and are not cached, but unlike history posts they carry the server id.
     */
    private void getUpdate() {
        GalHttpRequest request = GalHttpRequest.requestWithURL(this, CHAT_UPDATE_URL);
        request.setPostValueForKey("_token", mUserManager.getUserInfo().token);
        request.setPostValueForKey("mid", mid);
        request.setPostValueForKey("to", to);
        request.setPostValueForKey("lastid", lastId);
        request.startAsynRequestString(new GalHttpLoadTextCallBack() {
            
            @Override
            public void textLoaded(String result) {
                JSONObject jsonObject;
                try {
                    jsonObject = new JSONObject(result);
                    
                    int retCode = jsonObject.getInt("flag");
                    if (retCode == 0) {
                        JSONObject data = jsonObject.getJSONObject("data");
                        JSONArray posts = data.getJSONArray("posts");
                        String tmpId = data.getString("lastid");
                        // A returned lastid of "0" leaves the cursor as it was, so the next poll
                        // asks from the same point.
                        if (!tmpId.equals("0"))
                            lastId = tmpId;
                        final ArrayList<ShortMessage> shortMessages = new ArrayList<ShortMessage>();
                        
                        int size = posts.length();
                        for (int i = 0; i < size; i++) {
                            ShortMessage shortMessage = new ShortMessage();
                            JSONObject post = posts.getJSONObject(i);
                            shortMessage.msgContent = post.getString("message");
                            
                            String passid = post.getString("passid");
                            shortMessage.passId = passid;
                            if (passid.equals(me.passId)) {
                                shortMessage.name = me.name;
                                shortMessage.figureImg = me.avatar;
                                shortMessage.isMe = true;
                            } else {
                                shortMessage.isMe = false;
                                shortMessage.name = friend.name;
                                shortMessage.figureImg = friend.avatar;
                            }
                            shortMessage.time = post.getString("create_time");
                            shortMessage.id = post.getString("id");
                            
                            shortMessages.add(shortMessage);
                        }
                        // The list changes are posted with runOnUiThread, because the adapter and
                        // ListView belong to the UI thread; the list is final so the Runnable can
                        // reach it.
                        runOnUiThread(new Runnable() {
                            
                            @Override
                            public void run() {
                                mAdapter.addData(shortMessages);
                                chatList.setSelection(mAdapter.getCount());       
                            }
                        });
                        // clear is posted after every successful poll, even one that brought no
                        // new posts.
                        clear();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            
            @Override
            public void failed(String error) {
                // Each failed poll shows a toast; polling goes on at the next interval.
                Toast.makeText(ChatActivity.this, "获取信息失败", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Reads the participant ids from message.passids by dropping its first and last characters and
     * splitting on commas, so '[3,7]' gives 3 and 7. Each id is looked up in passes: the one whose
     * name equals message.name becomes the friend, and any other becomes me. A value of one
     * character or less leaves both profiles unset.
     */
    private void parseChater(JSONObject message, JSONObject passes) throws JSONException {
        String friendName = message.getString("name");
        String passId = message.getString("passids");
        if (passId != null) {
            if (passId.length() <= 1) {
                return;
            }
            passId = passId.substring(1, passId.length() - 1);
            String[] ids = passId.split(",");
            
            for (String id : ids) {
                // Throws JSONException when an id has no entry in passes; that ends the history
                // callback in its catch, which falls back to the cache.
                JSONObject user = passes.getJSONObject(id);
                String name = user.getString("name");
                if (name.equals(friendName)) {
                    friend.name = name;
                    friend.id = id;
                    friend.passId = id;
                    friend.avatar = user.getString("avatar");
                } else {
                    me.name = name;
                    me.id = id;
                    me.passId = id;
                    me.avatar = user.getString("avatar");
                }
            }
        }
    }
    
    /**
     * Posts the trimmed text with the current lastId. On success the message is added to the list
     * locally rather than waiting for the next poll.
     */
    private void sendMessage(final String message) {
        showProgress();
        GalHttpRequest request = GalHttpRequest.requestWithURL(this, SEND_MESSAGE_URL);
        request.setPostValueForKey("_token", mUserManager.getUserInfo().token);
        request.setPostValueForKey("lastid", lastId);
        request.setPostValueForKey("to", to);
        request.setPostValueForKey("body", message);
        
        request.startAsynRequestString(new GalHttpLoadTextCallBack() {
            
            @Override
            public void textLoaded(String result) {
                dismissProgress();
                JSONObject jsonObject;
                try {
                    jsonObject = new JSONObject(result);
                    
                    int retCode = jsonObject.getInt("flag");
                    
                    // A non-zero flag shows the server's msg and keeps the typed text in the
                    // input.
                    if (retCode != 0) {
                        String msg = jsonObject.getString("msg");
                        Toast.makeText(ChatActivity.this, msg, Toast.LENGTH_SHORT).show();
                    } else {
                        JSONObject data = jsonObject.getJSONObject("data");
                        lastId = data.getString("lastid");
                        ShortMessage messageItem = new ShortMessage();
                        messageItem.msgContent = message;
                        messageItem.isMe = true;
                        // Avatar and passId come from the logged-in user info rather than from me,
                        // while the name comes from me.
                        messageItem.figureImg = mUserManager.getUserInfo().avatar;
                        messageItem.passId = mUserManager.getUserInfo().id;
                        messageItem.name = me.name;
                        
                        // The time comes from the device clock, formatted like server times so
                        // that isMoreThan24 and isMoreThan1 can parse it.
                        SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");       
                        String date = sDateFormat.format(new java.util.Date());
                        
                        messageItem.time = date;
                        // The input is cleared only after a successful send.
                        inputEdt.setText("");
                        
                        // Separator rules match the history load: no previous row gives a date
                        // row, a new day gives a date row, and a new hour gives an 'HH:mm' row.
                        ShortMessage lastMessage = mAdapter.getLastMessage();
                        if (lastMessage == null) {
                            ShortMessage timeMessage = new ShortMessage();
                            
                            String[] patterns = messageItem.time.split(" ");
                            
                            if (patterns == null || patterns.length != 2) {
                                return;
                            }
                            
                            timeMessage.type = ShortMessage.TYPE_TIME;
                            timeMessage.time = patterns[0].substring(5, 10);
                            mAdapter.addData(timeMessage);
                        } else if (isMoreThan24(messageItem, lastMessage)) {
                            ShortMessage timeMessage = new ShortMessage();
                            
                            String[] patterns = messageItem.time.split(" ");
                            
                            if (patterns == null || patterns.length != 2) {
                                return;
                            }
                            
                            timeMessage.type = ShortMessage.TYPE_TIME;
                            timeMessage.time = patterns[0].substring(5, 10);
                            mAdapter.addData(timeMessage);
                        } else if (isMoreThan1(messageItem, lastMessage)) {
                            ShortMessage timeMessage = new ShortMessage();
                            
                            String[] patterns = messageItem.time.split(" ");
                            
                            if (patterns == null || patterns.length != 2) {
                                return;
                            }
                            
                            timeMessage.type = ShortMessage.TYPE_TIME;
                            timeMessage.time = patterns[1].substring(0, 5);
                            mAdapter.addData(timeMessage);
                        }
                        mAdapter.addData(messageItem);
                        chatList.setSelection(mAdapter.getCount());
                        
                        clear();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            
            @Override
            public void failed(String error) {
                dismissProgress();
                Toast.makeText(ChatActivity.this, "发送信息失败", Toast.LENGTH_SHORT).show();
            }
        });
    }
    
    /**
     * Posts the token and to for this conversation. Only a non-zero flag or a request failure
     * produces a toast; success changes nothing locally.
     */
    private void clear() {
        GalHttpRequest request = GalHttpRequest.requestWithURL(this, CLEAR_URL);
        request.setPostValueForKey("_token", mUserManager.getUserInfo().token);
        request.setPostValueForKey("to", to);

        request.startAsynRequestString(new GalHttpLoadTextCallBack() {
            
            @Override
            public void textLoaded(String result) {
                JSONObject jsonObject;
                try {
                    jsonObject = new JSONObject(result);
                    
                    int retCode = jsonObject.getInt("flag");
                    if (retCode != 0) {
                        String msg = jsonObject.getString("msg");
                        Toast.makeText(ChatActivity.this, msg, Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                 }
            }
            
            @Override
            public void failed(String error) {
                Toast.makeText(ChatActivity.this, "发送信息失败", Toast.LENGTH_SHORT).show();
            }
        });
    }
    
}
