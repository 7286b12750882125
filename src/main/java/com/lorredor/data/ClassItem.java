/*
 * Mutable record of a class with its member list, which starts empty, and two load-state flags
 * that both start false.
 */
package com.lorredor.data;

import java.util.ArrayList;

public class ClassItem {
	public String id;
	public String name;
	public int totalNum;
	public int activedNum;
	public ArrayList<MemberItem> members = new ArrayList<MemberItem>();
	public boolean isGettingData = false;
	public boolean isDataGetted = false;
}
