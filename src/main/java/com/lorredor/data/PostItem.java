/*
 * Plain mutable record of one post with creator details, an attachment, and like and comment
 * counts.
 */
package com.lorredor.data;

public class PostItem {
	public String postId;
	public String title;
	public String attachment;
	public int likeNum;
	public int commentNum;
	public String creatorId;
	public String creatorName;
	public String creatorAvatar;
	public String createTime;
}
