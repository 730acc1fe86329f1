package com.prilaren.utility;

import android.graphics.drawable.Drawable;

/**
 * A list entry of a text with an icon. Entries sort by their text, so "." and ".." come first.
 */
public class IconifiedText implements Comparable<IconifiedText> {
	private String mText;
	private Drawable mIcon;

	public IconifiedText(String text, Drawable icon) {
		mText = text;
		mIcon = icon;
	}

	public String getText() {
		return mText;
	}

	public Drawable getIcon() {
		return mIcon;
	}

	public int compareTo(IconifiedText other) {
		return mText.compareTo(other.mText);
	}
}
