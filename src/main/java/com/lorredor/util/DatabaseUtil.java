/*
 * Opens the app's SQLite database with a single-column table and lets callers wipe it by dropping
 * and recreating that table.
 */
package com.lorredor.util;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 这个类的功能就是为了清空数据库
 * 
 * 
 */
public class DatabaseUtil extends SQLiteOpenHelper {
	/**
	 * Raising this makes SQLiteOpenHelper call onUpgrade on existing installs, which drops the
	 * table and all its rows.
	 */
	private static final int DATABASE_VERSION = 2;
	private static final String TB_NAME = "driver_tb";
	private static final String TABLE_CREATE_SQL = "CREATE TABLE " + TB_NAME
			+ " ( id integer primary key not null);";
	private static final String TABLE_DROP_SQL = "drop table if exists "
			+ TB_NAME;

	/*
	 * 重写构造函数，用于创建父类对象
	 */
	public DatabaseUtil(Context context) {
		super(context, Config.DATABASE_NAME, null, DATABASE_VERSION);
	}

	/**
	 * 创建table
	 * 
	 * @param db
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(TABLE_CREATE_SQL);
	}

	/**
	 * 更新数据库
	 * 
	 * @param db
	 * @param oldVersion
	 * @param newVersion
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL(TABLE_DROP_SQL);
		onCreate(db);
	}

	/*
	 * 清空数据库
	 */
	public void clearDatabase() {
		// Dropping before creating leaves an empty table with the same schema; creating first
		// would fail because the table already exists.
		SQLiteDatabase db = getWritableDatabase();
		db.execSQL(TABLE_DROP_SQL);
		db.execSQL(TABLE_CREATE_SQL);
	}
}
