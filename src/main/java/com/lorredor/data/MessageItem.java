/*
 * Plain mutable record of one message entry; CacheOpenHelper stores every field except
 * numOfUnread.
 */
package com.lorredor.data;

public class MessageItem {
	public String id;
	public String avatar;
	public String name;
	public String passId;
	public String lastUpdate;
	public int numOfUnread;
	public int to;
}
