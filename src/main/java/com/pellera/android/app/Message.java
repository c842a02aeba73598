/*
 * Mutable title and text with final accessors, so a subclass may add state but cannot change how
 * these two are read or written. Nulls are stored as given.
 */
package com.pellera.android.app;

// Tento model predstavuje jednoduchu spravu: titulok a text.
public class Message {
	private String title;
	private String text;

	public Message(String title, String text) {
		this.title = title;
		this.text = text;
	}

	public final String getText() {
		return text;
	}

	public final String getTitle() {
		return title;
	}

	public final void setText(String s) {
		this.text = s;
	}

	public final void setTitle(String s) {
		this.title = s;
	}
}
