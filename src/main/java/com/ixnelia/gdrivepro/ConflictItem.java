package com.ixnelia.gdrivepro;

/**
 * A sync problem waiting for the user on the main screen. Type 1 is a conflict, 2 lost revision
 * information, 3 a missing local folder, 4 a Drive error.
 */
public class ConflictItem {

	private int folderId;
	private String name;
	private int type;

	public ConflictItem(int folderId, String name, int type) {
		this.folderId = folderId;
		this.name = name;
		this.type = type;
	}

	public int getFolderId() {
		return folderId;
	}

	public String getName() {
		return name;
	}

	public int getType() {
		return type;
	}
}
