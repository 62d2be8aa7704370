/*
 * Maps group constants to their JSON keys, and toString returns the key. For example,
 * CURRENTUSERFOLLOWING converts to isCurrentUserFollowing and PARENT_ID to parentId.
 */
package com.lanronia.client.core.json.field;

/**
 * Represents ALTIS JSON fields relating to groups.
 */
public enum EnumGroupField {
    GROUPS("groups"),
    GROUP("group"),
    MEMBERS("members"),
    TYPE("type"),
    DESCRIPTION("description"),
    STATUS("status"),
    ABBREVIATIONS("abbreviations"),
    ALIASES("aliases"),
    USERDATA("userData"),
    CURRENTUSERFOLLOWING("isCurrentUserFollowing"),
    MEMBERSTYPE("membersType"),
    PARENT_ID("parentId");

    private String field;

    private EnumGroupField(String field) {
        this.field = field;
    }

    public String getField() {
        return field;
    }

    @Override
    public String toString() {
        return getField();
    }
}
