/*
 * Pairs a string-to-string mapping of media ids with a RestApiCommands instance. Both are final
 * references, and the map is not copied.
 */
package com.pellera.android.app;

import com.pellera.android.toolkit.RestApiCommands;

import java.util.Map;

/**
 * RemapMediaIdsRequest
 */
public final class RemapMediaIdsRequest {
	private final Map<String, String> mapping;
	private final RestApiCommands commands;

	public RemapMediaIdsRequest(Map<String, String> mapping, RestApiCommands commands) {
		this.mapping = mapping;
		this.commands = commands;
	}

	public RestApiCommands getCommands() {
		return commands;
	}


	public Map<String, String> getMapping() {
		return mapping;
	}

}
