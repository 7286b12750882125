/*
 * Plain mutable record of one home message entry, with creator details, content and comment count.
 */
package com.lorredor.data;

public class HomeMsgItem {
	public String id;
	public String creatorId;
	public String creatorImg;
	public String creatorName;
	public String creatorBrief;
	public String title;
	public String picture;
	public String content;
	public int commentNum;
}
