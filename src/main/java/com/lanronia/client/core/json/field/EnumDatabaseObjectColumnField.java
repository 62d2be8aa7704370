/*
 * Maps database object column constants to their JSON keys and flags whether each holds a URL.
 * getUrlFields collects the flagged constants in declaration order, and toString returns the key.
 */
package com.lanronia.client.core.json.field;

import java.util.Collection;
import java.util.LinkedList;

/**
 * Represents ALTIS JSON fields relating to database object columns, the urlField attribute determines if the field contains a URL or not.
 */
public enum EnumDatabaseObjectColumnField {
    ATTRIBUTENAME("attributeName", true),
    /**
     * COLUMNS is the only constant flagged false, so it is the only one getUrlFields leaves out.
     */
    COLUMNS("columns", false),
    DATATYPE("datatype", true),
    DEFAULT("default", true),
    DOMAIN("domain", true),
    ISNULLABLE("isNullable", true),
    LENGTH("length", true),
    PRECISION("precision", true),
    SCALE("scale", true);

    private String field;
    private boolean urlField;

    private EnumDatabaseObjectColumnField(String field, boolean urlField) {
        this.field = field;
        this.urlField = urlField;
    }

    public String getField() {
        return field;
    }

    public boolean isUrlField() {
        return urlField;
    }

    @Override
    public String toString() {
        return getField();
    }

    /**
     * Builds a new list on each call by scanning values() in declaration order. With the current
     * flags it returns eight constants, ATTRIBUTENAME through SCALE without COLUMNS.
     */
    public static Collection<EnumDatabaseObjectColumnField> getUrlFields() {
        Collection<EnumDatabaseObjectColumnField> result = new LinkedList<>();
        for (EnumDatabaseObjectColumnField value : EnumDatabaseObjectColumnField.values()) {
            if (value.isUrlField()) {
                result.add(value);
            }
        }
        return result;
    }
}
