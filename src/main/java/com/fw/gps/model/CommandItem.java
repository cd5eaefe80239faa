package com.fw.gps.model;

/**
 * A command whose form FormBuilder builds from its config string.
 */
public class CommandItem {
	private String config;

	/**
	 * The string is stored as given; nothing here parses or checks it.
	 */
	public CommandItem(String config) {
		this.config = config;
	}

	public String getConfig() {
		return config;
	}
}
