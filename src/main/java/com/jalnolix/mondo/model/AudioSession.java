/*
 * ORMLite mapping of one row in the AudioSessions table: one listening session of a user on a
 * book, with its start date, start and end positions and a finished flag. The fields are plain
 * mutable values with no validation, and their units and meaning are left to the code that reads
 * and writes them.
 */
package com.jalnolix.mondo.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "AudioSessions")
public class AudioSession {

	@DatabaseField(columnName = "start_date")
	private long startDate;

	@DatabaseField(columnName = "end_pos")
	private long endPosition;

	// we'll use the productId (EAN) of the book as a reference to the book!
	@DatabaseField(columnName = "product_id", canBeNull = false)
	private String productId;

	/**
	 * usage_id is the primary key, so each session needs its own usage id set before it is stored,
	 * and ORMLite finds and updates the row by this value.
	 */
	@DatabaseField(columnName = "usage_id", id = true)
	private String usageId;

	/**
	 * user_name and product_id are both declared not null, so a session must have both set before
	 * insert or the database rejects the row.
	 */
	@DatabaseField(columnName = "user_name", canBeNull = false)
	private String userName;

	@DatabaseField(columnName = "is_finished")
	private boolean isFinished;

	@DatabaseField(columnName = "start_pos")
	private long startPosition;

	public long getStartDate() {
		return startDate;
	}

	public void setStartDate(long startDate) {
		this.startDate = startDate;
	}

	public long getStartPosition() {
		return startPosition;
	}

	public void setStartPosition(long startPosition) {
		this.startPosition = startPosition;
	}

	public long getEndPosition() {
		return endPosition;
	}

	public void setEndPosition(long endPosition) {
		this.endPosition = endPosition;
	}

	public String getProductId() {
		return productId;
	}

	public void setProductId(String productId) {
		this.productId = productId;
	}

	public String getUsageId() {
		return usageId;
	}

	public void setUsageId(String usageId) {
		this.usageId = usageId;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public boolean isFinished() {
		return isFinished;
	}

	public void setFinished(boolean isFinished) {
		this.isFinished = isFinished;
	}
}
