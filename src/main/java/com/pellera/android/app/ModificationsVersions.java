/*
 * Pairs an account with a string-to-string version map; the map is kept by reference.
 */
package com.pellera.android.app;

import java.util.Map;

/**
 * ModificationsVersions
 */
public final class ModificationsVersions {
	private final AccountInfoWithMeta account;
	private final Map<String, String> version;

	public ModificationsVersions(AccountInfoWithMeta account, Map<String, String> version) {
		this.account = account;
		this.version = version;
	}

	public AccountInfoWithMeta getAccount() {
		return account;
	}

	public Map<String, String> getVersion() {
		return version;
	}
}
