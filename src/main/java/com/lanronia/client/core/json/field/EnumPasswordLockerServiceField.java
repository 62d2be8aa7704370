/*
 * Holds the JSON key of the password locker service, keeping its leading capital exactly; toString
 * returns the key, so the constant works as the field name.
 */
package com.lanronia.client.core.json.field;

/**
 * Represents JSON fields of the password locker service.
 */
public enum EnumPasswordLockerServiceField {
    PASSWORDLOCKER("PasswordLocker");

    private String field;

    private EnumPasswordLockerServiceField(String field) {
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
