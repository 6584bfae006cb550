/*
 * Value holder for one listed backup. The constructor fills every field, storing name in the field
 * inherited from NamedEntity. Only path, date and size have getters here; place is stored without
 * one.
 */
package com.nortaria.worklog.nortaria.backups;

import com.nortaria.worklog.nortaria.NamedEntity;

/**
 * One backup file. place: 0 - SD card, 1 - Dropbox; path: full path on the SD card or in the Dropbox
 * app folder; date in milliseconds; size in bytes.
 */
public class BackupItem extends NamedEntity {
	private int place;
	private String path;
	private long date;
	private long size;

	public BackupItem(int place, String name, String path, long date, long size) {
		this.place = place;
		this.name = name;
		this.path = path;
		this.date = date;
		this.size = size;
	}

	public String getPath() {
		return path;
	}

	public long getDate() {
		return date;
	}

	public long getSize() {
		return size;
	}
}
