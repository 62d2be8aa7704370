/*
 * Maps datasource mapping constants to their JSON keys and flags whether each is a URL field.
 * getUrlFields returns the flagged constants, and toString returns the key.
 */
package com.lanronia.client.core.json.field;

import java.util.Collection;
import java.util.LinkedList;

/**
 * Represents ALTIS JSON fields relating to datasource mappings, the urlField attribute determines if the field contains a URL or not.
 */
public enum EnumDatasourceMappingField {
    CATALOG("catalog", true),
    /**
     * DATASOURCE, DATASOURCEMAPPING, DATASOURCEMAPPINGS and MODEL are flagged false, so
     * getUrlFields excludes them.
     */
    DATASOURCE("datasource", false),
    DATASOURCEMAPPING("datasourcemapping", false),
    DATASOURCEMAPPINGS("datasourcemappings", false),
    MODEL("model", false),
    OWNER("owner", true),
    RANK("rank", true);

    private String field;
    private boolean urlField;

    private EnumDatasourceMappingField(String field, boolean urlField) {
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
     * Returns a new list on each call, in declaration order. With the current flags it holds
     * CATALOG, OWNER and RANK, and callers may change it without affecting later calls.
     */
    public static Collection<EnumDatasourceMappingField> getUrlFields() {
        Collection<EnumDatasourceMappingField> result = new LinkedList<>();
        for (EnumDatasourceMappingField value : EnumDatasourceMappingField.values()) {
            if (value.isUrlField()) {
                result.add(value);
            }
        }
        return result;
    }
}
