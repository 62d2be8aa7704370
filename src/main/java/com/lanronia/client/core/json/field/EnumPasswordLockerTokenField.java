/*
 * Names the two JSON keys of a password locker token; toString returns the key, so each constant
 * can be used directly as the field name string.
 */
package com.lanronia.client.core.json.field;

/**
 * Represents JSON fields of a password locker token.
 */
public enum EnumPasswordLockerTokenField {
    SLIP("slip"),
    ENVELOPEVALUE("envelopeValue");

    private String field;

    private EnumPasswordLockerTokenField(String field) {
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
