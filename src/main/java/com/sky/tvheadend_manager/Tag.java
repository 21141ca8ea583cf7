/*
 * Describes one channel tag. Each field maps to the serialized key of the same name, except
 * private_bool, which uses the key private, and tagUUID, which is transient and skipped. Two tags
 * are equal when both their name and tagUUID match.
 */
package com.sky.tvheadend_manager;

import com.google.gson.annotations.SerializedName;

public class Tag {
	boolean enabled;
	int index;
	String name;
	boolean internal;
	@SerializedName("private")
	boolean private_bool;
	String icon;
	boolean title_icon;
	String comment;

	transient String tagUUID;

	// getter

	public boolean isEnabled() {
		return enabled;
	}

	public int getIndex() {
		return index;
	}

	public String getName() {
		return name;
	}

	public boolean isInternal() {
		return internal;
	}

	public boolean isPrivate_bool() {
		return private_bool;
	}

	public String getIcon() {
		return icon;
	}

	public boolean isTitle_icon() {
		return title_icon;
	}

	public String getComment() {
		return comment;
	}

	public String getTagUUID() {
		return tagUUID;

	}

	public String toString() {
		return name;

	}

	// if an tag as the same name and ID
	public boolean equals(Object obj) {
		Tag obj_tag;
		boolean cond = false;
		if (obj instanceof Tag) {
			obj_tag = (Tag) obj;
			// The other tag's name and tagUUID are dereferenced, so a null there throws
			// NullPointerException, while a null on this side only compares unequal.
			if (obj_tag.name.equals(name))
				if (obj_tag.tagUUID.equals(tagUUID))
					cond=true;
			
			if(cond)
				return true;
		}
		return false;
	}
}
