/*
 * Mutable record of one short message; isMe starts false and type starts as TYPE_MESSAGE.
 */
package com.lorredor.data;

public class ShortMessage {
	public String id;
	public String name;
	public String passId;
	public String figureImg;
	public String msgContent;
	public String time;
	public boolean isMe = false;
	public static final int TYPE_MESSAGE = 1;
	public static final int TYPE_TIME = 2;
	// 1 for message; 2 for message time info
	public int type = TYPE_MESSAGE;
}
