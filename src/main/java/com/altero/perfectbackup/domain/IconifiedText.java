/*
 * Holds a label and its Drawable, both fixed at construction and read back through getters;
 * SettingService builds one row per listed folder.
 */
package com.altero.perfectbackup.domain;

import android.graphics.drawable.Drawable;

/**
 * One row of the folder browser: a name and its icon.
 */
public class IconifiedText {
	private String text;
	private Drawable icon;

	public IconifiedText(String text, Drawable icon) {
		this.text = text;
		this.icon = icon;
	}

	public String getText() {
		return text;
	}

	public Drawable getIcon() {
		return icon;
	}
}
