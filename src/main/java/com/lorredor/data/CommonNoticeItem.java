/*
 * Plain mutable record of a notice entry with an int type, ids, a name and a body.
 */
package com.lorredor.data;

public class CommonNoticeItem {
	public int type;
	public String id;
	public String infoId;
	public String infoName;
	public String body;
}
