/*
 * Mutable holder for a registration reply: a code, an email and a username. The no-argument
 * constructor leaves all three null.
 */
package com.pellera.android.app;

/**
 * RegisterResponse
 */
public final class RegisterResponse {
	private String code;
	private String email;
	private String username;

	public RegisterResponse() {this(null, null, null);}

	public RegisterResponse(String code, String email, String username) {
		this.code = code;
		this.email = email;
		this.username = username;
	}


	public String getCode() {
		return code;
	}

	public String getEmail() {
		return email;
	}

	public String getUsername() {
		return username;
	}

	public void setCode(String s) {
		this.code = s;
	}

	public void setEmail(String s) {
		this.email = s;
	}

	public void setUsername(String s) {
		this.username = s;
	}

}
