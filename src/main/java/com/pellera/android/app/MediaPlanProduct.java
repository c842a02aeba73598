/*
 * Mutable bean for one plan offer: id, price amount, byte size, currency text, duration and
 * display text.
 */
package com.pellera.android.app;

/**
 * MediaPlanProduct
 */
public final class MediaPlanProduct {
	private int id;
	/**
	 * Held as a double, so arithmetic on the amount carries floating-point rounding.
	 */
	private double amount;
	private long bytes;
	private String currency;
	private int duration;
	private String text;

	/**
	 * Unlike the other beans, the no-argument constructor sets currency and text to empty strings
	 * rather than null, and every number to zero.
	 */
	public MediaPlanProduct() {this(0, 0, 0, "", 0, "");}

	public MediaPlanProduct(int id, double amount, long bytes, String currency, int duration, String text) {
		this.id = id;
		this.amount = amount;
		this.bytes = bytes;
		this.currency = currency;
		this.duration = duration;
		this.text = text;
	}

	public int getId() {
		return id;
	}

	public double getAmount() {
		return amount;
	}

	public long getBytes() {
		return bytes;
	}

	public String getCurrency() {
		return currency;
	}

	public int getDuration() {
		return duration;
	}

	public String getText() {
		return text;
	}

	public void setId(int i) {
		this.id = i;
	}

	public void setAmount(double d) {
		this.amount = d;
	}

	public void setBytes(long l) {
		this.bytes = l;
	}

	public void setCurrency(String s) {
		this.currency = s;
	}

	public void setDuration(int i) {
		this.duration = i;
	}

	public void setText(String s) {
		this.text = s;
	}

}
