/*
 * Plain mutable record that pairs a journal id with its title.
 */
package com.lorredor.data;

public class Journal {
	public String id;

	public String title;
}
