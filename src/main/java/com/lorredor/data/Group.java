/*
 * Plain mutable record of a group with text details and int status, relation and access.
 */
package com.lorredor.data;

public class Group {
	public String id;
	public String avatar;
	public String name;
	public String brief;
	public int status;
	public int relation;
    public int access;
}
