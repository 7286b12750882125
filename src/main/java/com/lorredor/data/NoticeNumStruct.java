/*
 * Plain holder of five int counts for notices, messages, class, college and school.
 */
package com.lorredor.data;

public class NoticeNumStruct {
	public int noticeNum;
	public int messageNum;
	public int classNum;
	public int collegeNum;
	public int schoolNum;
}
