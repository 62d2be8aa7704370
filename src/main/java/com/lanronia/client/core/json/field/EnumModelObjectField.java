/*
 * Names the JSON fields shared by model objects; toString returns the key, so a constant can stand
 * wherever the key string is expected.
 */
package com.lanronia.client.core.json.field;

/**
 * Represents JSON fields common to model objects.
 */
public enum EnumModelObjectField {
    DESCRIPTION("description");

    private String field;

    private EnumModelObjectField(String field) {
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
