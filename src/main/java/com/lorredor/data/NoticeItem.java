/*
 * Plain mutable record of a notice; CacheOpenHelper caches every field except noticeSubject and
 * creator.
 */
package com.lorredor.data;

public class NoticeItem {
	public String noticeId;
	public String noticeSubject;
	public String body;
	public String creator;
	public String createTime;
	public String subject;
	public String type;
}
