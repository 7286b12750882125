/*
 * Plain mutable record of one circle, with text details and member and post counts.
 */
package com.lorredor.data;

public class CircleItem {
	public String id;
	public String avatar;
	public String name;
	public String createTime;
	public String brief;
	public String creator;
	public int memberNumber;
	public int postNumber;
}
