/*
 * Pairs an account with one version string instead of a map, both final.
 */
package com.pellera.android.app;

/**
 * ModificationsVersionsString
 */
public final class ModificationsVersionsString {
	private final AccountInfoWithMeta account;
	private final String version;

	public ModificationsVersionsString(AccountInfoWithMeta account, String version) {
		this.account = account;
		this.version = version;
	}

	public AccountInfoWithMeta getAccount() {
		return account;
	}

	public String getVersion() {
		return version;
	}
}
