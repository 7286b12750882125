/*
 * Plain mutable record of one comment, with creator details, text, avatar and pid.
 */
package com.lorredor.data;

public class CommentItem {
	public String id;
	public String creatorId;
	public String name;
	public String time;
	public String brief;
	public String comment;
	public String avatar;
	public String pid;
}
