/*
 * Keeps a local SQLite cache of notices, message entries and short messages in three tables, and
 * converts between their rows and the data objects. Each insert binds its values as text, and each
 * get method reads the whole table back into a new ArrayList. The clear methods and onUpgrade drop
 * and recreate tables, so cached rows are thrown away rather than migrated. Each method gets the
 * writable database itself, so callers need nothing beyond construction.
 */
package com.lorredor.cache;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.lorredor.data.MessageItem;
import com.lorredor.data.NoticeItem;
import com.lorredor.data.ShortMessage;

import java.util.ArrayList;

public class CacheOpenHelper extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "dictionary";
	/**
	 * Raising this number makes SQLiteOpenHelper call onUpgrade on existing installs, which
	 * empties all three tables.
	 */
	private static final int DATABASE_VERSION = 2;
	public static final String NOTICE_TB_NAME = "notice_tb";
	public static final String MESSAGE_TB_NAME = "message_tb";
	public static final String SHORT_MESSAGE_TB = "short_message_tb";
	/**
	 * Every column is declared not null, so a null bound value makes an insert fail; most inserted
	 * values pass through String.valueOf, which turns a null field into the text "null".
	 */
	private static final String NOTICE_CREATE = "CREATE TABLE "
			+ NOTICE_TB_NAME
			+ " ( id integer primary key not null, noticeId text not null, body text not null, subject text not null, create_time text not null,type text not null);";

	/**
	 * The _to column holds an int as text, which getMessageCache turns back into a number with
	 * Integer.parseInt.
	 */
	private static final String MESSAGE_TABLE_CREATE = "CREATE TABLE "
			+ MESSAGE_TB_NAME
			+ " ( id integer primary key not null, message_id text not null, avatar text not null, pass_id text not null,name text not null, last_update text not null,_to text not null);";
	private static final String SHORT_MESSAGE_TB_CREATE = "CREATE TABLE "
			+ SHORT_MESSAGE_TB
			+ " ( id integer primary key not null, message text not null, pass_id text not null, create_time text not null);";

	private static final String DROP_NOTICE_TB_SQL = "drop table if exists "
			+ NOTICE_TB_NAME;
	private static final String DROP_MESSAGE_TB_SQL = "drop table if exists "
			+ MESSAGE_TB_NAME;
	private static final String DROP_SHORT_MESSAGE_TB_SQL = "drop table if exists "
			+ SHORT_MESSAGE_TB;

	public CacheOpenHelper(final Context context) {
		// A null cursor factory makes SQLite use its default cursors.
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(final SQLiteDatabase db) {
		db.execSQL(NOTICE_CREATE);
		db.execSQL(MESSAGE_TABLE_CREATE);
		db.execSQL(SHORT_MESSAGE_TB_CREATE);
	}

	@Override
	public void onUpgrade(final SQLiteDatabase db, final int oldVersion,
			final int newVersion) {
		// Drops all three tables whatever oldVersion and newVersion are, then rebuilds them
		// through onCreate, so any upgrade leaves the cache empty.
		db.execSQL(DROP_NOTICE_TB_SQL);
		db.execSQL(DROP_MESSAGE_TB_SQL);
		db.execSQL(DROP_SHORT_MESSAGE_TB_SQL);
		onCreate(db);
	}

	/**
	 * Each table is dropped and recreated in turn instead of having its rows deleted, which also
	 * restarts the assigned id values; afterwards all three tables exist and are empty.
	 */
	public void clearDatabase() {
		final SQLiteDatabase db = this.getWritableDatabase();
		db.execSQL(DROP_NOTICE_TB_SQL);
		db.execSQL(NOTICE_CREATE);
		db.execSQL(DROP_MESSAGE_TB_SQL);
		db.execSQL(MESSAGE_TABLE_CREATE);
		db.execSQL(DROP_SHORT_MESSAGE_TB_SQL);
		db.execSQL(SHORT_MESSAGE_TB_CREATE);
	}

	public void clearMessageCache() {
		final SQLiteDatabase db = this.getWritableDatabase();
		db.execSQL(DROP_MESSAGE_TB_SQL);
		db.execSQL(MESSAGE_TABLE_CREATE);
	}

	public void clearNoticeCache() {
		final SQLiteDatabase db = this.getWritableDatabase();
		db.execSQL(DROP_NOTICE_TB_SQL);
		db.execSQL(NOTICE_CREATE);
	}

	public void clearShortMessageCache() {
		final SQLiteDatabase db = this.getWritableDatabase();
		db.execSQL(DROP_SHORT_MESSAGE_TB_SQL);
		db.execSQL(SHORT_MESSAGE_TB_CREATE);
	}

	public void insertNotice(final NoticeItem noticeItem) {
		// Double quote marks are removed from the body before it is stored, so a body of He said
		// "hi" is cached as He said hi; body must not be null, or replaceAll throws.
		final String noticeBody = noticeItem.body.replaceAll("\"", "");
		// The id column is left out, so SQLite assigns it; the noticeSubject and creator fields of
		// NoticeItem are not stored.
		final String insertSql = "insert into " + NOTICE_TB_NAME
				+ "(noticeId, body, subject, create_time, type) "
				+ "values (?,?,?,?,?);";
		final SQLiteDatabase db = this.getWritableDatabase();
		db.execSQL(insertSql, new Object[] {
				String.valueOf(noticeItem.noticeId), noticeBody,
				String.valueOf(noticeItem.subject),
				String.valueOf(noticeItem.createTime),
				String.valueOf(noticeItem.type) });
	}

	/**
	 * An empty table gives an empty list, and with no ORDER BY the rows come back in whatever
	 * order SQLite returns; noticeSubject and creator stay null on the rebuilt items because they
	 * are never cached.
	 */
	public ArrayList<NoticeItem> getNoticeCache() {
		final SQLiteDatabase db = this.getWritableDatabase();
		final Cursor cursor = db.query(NOTICE_TB_NAME, null, null, null, null,
				null, null);

		final ArrayList<NoticeItem> results = new ArrayList<NoticeItem>();
		final int count = cursor.getCount();
		if (count > 0) {
			for (boolean hasRow = cursor.moveToFirst(); hasRow; hasRow = cursor
					.moveToNext()) {
				final NoticeItem notice = new NoticeItem();
				notice.noticeId = cursor.getString(cursor
						.getColumnIndex("noticeId"));
				notice.body = cursor.getString(cursor.getColumnIndex("body"));
				notice.subject = cursor.getString(cursor
						.getColumnIndex("subject"));
				notice.createTime = cursor.getString(cursor
						.getColumnIndex("create_time"));
				notice.type = cursor.getString(cursor.getColumnIndex("type"));
				results.add(notice);
			}
		}
		// Only the cursor is released here; the database stays open for later calls.
		cursor.close();
		return results;
	}

	/**
	 * numOfUnread is not stored, so items read back by getMessageCache have it at 0; to is written
	 * as decimal text, so 3 is stored as "3".
	 */
	public void insertMessage(final MessageItem messageItem) {
		final String insertSql = "insert into " + MESSAGE_TB_NAME
				+ "(message_id, avatar, pass_id, name, last_update, _to) "
				+ "values (?,?,?,?,?,?);";
		final SQLiteDatabase db = this.getWritableDatabase();
		db.execSQL(insertSql, new Object[] {
				String.valueOf(messageItem.id),
				String.valueOf(messageItem.avatar),
				String.valueOf(messageItem.passId),
				String.valueOf(messageItem.name),
				String.valueOf(messageItem.lastUpdate),
				String.valueOf(messageItem.to) });
	}

	public ArrayList<MessageItem> getMessageCache() {
		final SQLiteDatabase db = this.getWritableDatabase();
		final Cursor cursor = db.query(MESSAGE_TB_NAME, null, null, null, null,
				null, null);

		final ArrayList<MessageItem> results = new ArrayList<MessageItem>();
		final int count = cursor.getCount();
		if (count > 0) {
			for (boolean hasRow = cursor.moveToFirst(); hasRow; hasRow = cursor
					.moveToNext()) {
				final MessageItem message = new MessageItem();
				message.id = cursor.getString(cursor
						.getColumnIndex("message_id"));
				message.avatar = cursor.getString(cursor
						.getColumnIndex("avatar"));
				message.passId = cursor.getString(cursor
						.getColumnIndex("pass_id"));
				message.name = cursor.getString(cursor.getColumnIndex("name"));
				message.lastUpdate = cursor.getString(cursor
						.getColumnIndex("last_update"));
				// Undoes the String.valueOf from insertMessage; text that is not a number here
				// would throw NumberFormatException.
				message.to = Integer.parseInt(cursor.getString(cursor
						.getColumnIndex("_to")));
				results.add(message);
			}
		}
		cursor.close();
		return results;
	}

	/**
	 * The passId argument is stored, not shortMessage.passId; id, name, figureImg, isMe and type
	 * are not stored.
	 */
	public void insertShortMessage(final ShortMessage shortMessage,
			final String passId) {
		final String insertSql = "insert into " + SHORT_MESSAGE_TB
				+ "(message, pass_id, create_time) " + "values (?,?,?);";
		final SQLiteDatabase db = this.getWritableDatabase();
		db.execSQL(insertSql, new Object[] {
				String.valueOf(shortMessage.msgContent),
				String.valueOf(passId), String.valueOf(shortMessage.time) });
	}

	public ArrayList<ShortMessage> getShortMessageCache() {
		final SQLiteDatabase db = this.getWritableDatabase();
		final Cursor cursor = db.query(SHORT_MESSAGE_TB, null, null, null, null,
				null, null);

		final ArrayList<ShortMessage> results = new ArrayList<ShortMessage>();
		final int count = cursor.getCount();
		if (count > 0) {
			for (boolean hasRow = cursor.moveToFirst(); hasRow; hasRow = cursor
					.moveToNext()) {
				// Fields that are never cached keep their defaults here, so isMe is false and type
				// is TYPE_MESSAGE on every item read back.
				final ShortMessage message = new ShortMessage();
				message.msgContent = cursor.getString(cursor
						.getColumnIndex("message"));
				message.passId = cursor.getString(cursor
						.getColumnIndex("pass_id"));
				message.time = cursor.getString(cursor
						.getColumnIndex("create_time"));
				results.add(message);
			}
		}
		cursor.close();
		return results;
	}
}
