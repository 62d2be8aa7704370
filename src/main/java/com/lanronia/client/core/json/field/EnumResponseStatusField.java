package com.lanronia.client.core.json.field;

/**
 * Represents JSON fields of a response status sent by the server.
 */
public enum EnumResponseStatusField {
    STATUS("status"),
    MESSAGE("message");

    private String field;

    private EnumResponseStatusField(String field) {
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
