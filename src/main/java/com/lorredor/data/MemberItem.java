/*
 * Mutable record of a member; relation holds one of the five RELATION constants, which have the
 * values 1 to 5, and it starts as RELATION_MEMBER.
 */
package com.lorredor.data;

public class MemberItem {
	public String id;
	public String avatar;
	public String name;
	public String brief;
	public int status;
	public static final int RELATION_CHECK = 1;
	public static final int RELATION_TYPE_CHECK = 2;
	public static final int RELATION_TYPE_MEMBER = 3;
	public static final int RELATION_MEMBER = 4;
	public static final int RELATION_MANAGE = 5;
	public int relation = RELATION_MEMBER;
}
