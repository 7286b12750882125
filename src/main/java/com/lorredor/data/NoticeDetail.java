/*
 * Mutable record of a notice's full details; fromGroup starts as an empty string and isLiked as
 * false, and commentNum is text while likeNum is an int.
 */
package com.lorredor.data;

public class NoticeDetail {
	public String body;
	public String creatorName;
	public String creatorAvatar;
	public String createTime;
	public String title;
	public String brief;
	public String fromGroup = "";
	public int likeNum;
	public String commentNum;
	public boolean isLiked = false;
}
