/*
 * Maps each attachment constant to its exact JSON key. toString is not overridden, so it gives the
 * constant name, and the key must be read through getField.
 */
package com.lanronia.client.core.json.field;

/**
 * Represents ALTIS JSON fields relating to attachments.
 */
public enum EnumAttachmentField {
    DATATYPE("datatype"),
    DICTIONARY("dictionary"),
    TYPE("type"),
    VALUE("value");

    private String field;

    private EnumAttachmentField(String field) {
        this.field = field;
    }

    public String getField() {
        return field;
    }
}
