/*
 * Data for one drawer row: its index in the resource array, display text (the only mutable field),
 * normal and selected icon ids passed to setImageResource, and an item count.
 */
package com.ixnora.ttsnote.models;

public class Navigation {
	private final int arrayIndex;
    private String text;
	private final int icon;
	private final int iconSelected;
	private final int count;
	
	public Navigation(int arrayIndex, String text, int icon, int iconSelected, int count) {
        this.arrayIndex = arrayIndex;
		this.text = text;
		this.icon = icon;
		this.iconSelected = iconSelected;
		this.count = count;
	}

    public int getArrayIndex() {
        return arrayIndex;
    }

    public String getText() {
		return text;
	}

    public void setText(String text) {
        this.text = text;
    }
	
	public int getIcon() {
		return icon;
	}
	
	public int getIconSelected() {
		return iconSelected;
	}
	
	public int getCount() {
		return count;
	}
}
