package com.lanronia.client.core.json.field;

import java.util.Collection;
import java.util.LinkedList;

/**
 * Represents common generic JSON fields used across the API, the urlField attribute determines if the field contains a URL or not.
 */
public enum EnumCommonField {
    ID("id", true),
    LINK("link", true),
    NAME("name", true),
    URL("url", true);

    private String field;
    private boolean urlField;

    private EnumCommonField(String field, boolean urlField) {
        this.field = field;
        this.urlField = urlField;
    }

    public String getField() {
        return field;
    }

    public boolean isUrlField() {
        return urlField;
    }

    /**
     * toString gives the JSON key, so a constant can be concatenated straight into a string or
     * used as a map key.
     */
    @Override
    public String toString() {
        return getField();
    }

    /**
     * Builds a new list on each call, in declaration order; every constant is flagged true, so all
     * four come back.
     */
    public static Collection<EnumCommonField> getUrlFields() {
        Collection<EnumCommonField> result = new LinkedList<>();
        for (EnumCommonField value : EnumCommonField.values()) {
            if (value.isUrlField()) {
                result.add(value);
            }
        }
        return result;
    }
}
