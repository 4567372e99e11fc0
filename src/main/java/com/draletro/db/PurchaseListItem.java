/*
 * Plain holder for one purchase-list row with no checks in any member, so nulls, zeros and odd
 * text pass through as given. The first ten fields mirror the reply's keys one for one. The five
 * after them carry local database context that the reply does not hold.
 */
package com.draletro.db;

/**
 * One item of a list. Gson also fills it from the sync reply, so the wire's keys (id, name,
 * comment, amount, measure, category, price, marked, priority, weight) are its field names.
 */
public class PurchaseListItem {
	private long id;
	private String name;
	private String comment;
	/**
	 * Amount and price stay text, so a value such as "1,5" is kept exactly as written;
	 * Utils.TextUtils.getFormattedPriceString can turn such text into a rounded number.
	 */
	private String amount;
	private String measure;
	private String category;
	private String price;
	private boolean marked;
	private int priority;
	private int weight;

	/**
	 * None of these fields is among the reply's keys, so a Gson fill leaves them at 0 or null
	 * until the setters run.
	 */
	private long listId;
	private long categoryId;
	private String currency;
	private String databaseCategory;
	private long databaseCategoryId;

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

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public String getAmount() {
		return amount;
	}

	public void setAmount(String amount) {
		this.amount = amount;
	}

	public String getMeasure() {
		return measure;
	}

	public void setMeasure(String measure) {
		this.measure = measure;
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public String getPrice() {
		return price;
	}

	public void setPrice(String price) {
		this.price = price;
	}

	public boolean isMarked() {
		return marked;
	}

	public int getPriority() {
		return priority;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	public int getWeight() {
		return weight;
	}

	public void setWeight(int weight) {
		this.weight = weight;
	}

	public long getListId() {
		return listId;
	}

	public void setListId(long listId) {
		this.listId = listId;
	}

	public long getCategoryId() {
		return categoryId;
	}

	public void setCategoryId(long categoryId) {
		this.categoryId = categoryId;
	}

	public String getCurrency() {
		return currency;
	}

	public void setCurrency(String currency) {
		this.currency = currency;
	}

	public String getDatabaseCategory() {
		return databaseCategory;
	}

	public void setDatabaseCategory(String databaseCategory) {
		this.databaseCategory = databaseCategory;
	}

	public void setDatabaseCategoryId(long databaseCategoryId) {
		this.databaseCategoryId = databaseCategoryId;
	}
}
