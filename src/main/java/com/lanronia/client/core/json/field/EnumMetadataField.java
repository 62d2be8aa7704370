package com.lanronia.client.core.json.field;

/**
 * Represents JSON fields relating to the paging metadata of a collection.
 */
public enum EnumMetadataField {
    METADATA("metadata");

    private String field;

    private EnumMetadataField(String field) {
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
