/*
 * Plain holder for one shopping list or template row; its members only get or set a field and
 * check nothing.
 */
package com.draletro.list;

/**
 * One shopping list or template, as stored in the list table.
 */
public class ShopListItem {
	private long id;
	private String name;
	private String lang;
	private int color;
	/**
	 * Lists and templates share this type, and this flag alone tells them apart.
	 */
	private boolean template;
	private int shareCount;
	private String sender;
	private int changed;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getLang() {
		return lang;
	}

	public void setLang(String lang) {
		this.lang = lang;
	}

	public int getColor() {
		return color;
	}

	public void setColor(int color) {
		this.color = color;
	}

	public boolean isTemplate() {
		return template;
	}

	public void setTemplate(boolean template) {
		this.template = template;
	}

	public void setShareCount(int shareCount) {
		this.shareCount = shareCount;
	}

	public void setSender(String sender) {
		this.sender = sender;
	}

	public int getChanged() {
		return changed;
	}
}
