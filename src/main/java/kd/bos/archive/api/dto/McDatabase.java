package kd.bos.archive.api.dto;

import kd.sdk.annotation.SdkPublic;

/**
 * An archive database as MC lists it for a route: its key and name.
 */
@SdkPublic
public class McDatabase {
	/**
	 * Immutable: both values are fixed by the constructor, and there are no setters.
	 */
	private final String key;
	private final String name;

	public McDatabase(String key, String name) {
		this.key = key;
		this.name = name;
	}

	public String getKey() {
		return key;
	}

	public String getName() {
		return name;
	}
}
