/*
 * Maps each credential constant to its JSON key, and toString returns that key. So string
 * conversion of USERDATA gives userData, not USERDATA.
 */
package com.lanronia.client.core.json.field;

/**
 * Represents ALTIS JSON fields relating to credentials.
 */
public enum EnumCredentialField {
    LOGINCREDENTIALS("logincredentials"),
    DESCRIPTION("description"),
    ABBREVIATIONS("abbreviations"),
    ALIASES("aliases"),
    /**
     * Keys are case-sensitive and several are camelCase, so the constant name cannot be
     * lower-cased to get the key.
     */
    USERDATA("userData"),
    STATUS("status"),
    USEDFORMONITORING("usedForMonitoring"),
    ROLE("role"),
    TRUSTED("trusted"),
    TRUSTEDHOST("trustedHost"),
    USERNAME("userName"),
    PASSWORD("password");

    private String field;

    private EnumCredentialField(String field) {
        this.field = field;
    }

    public String getField() {
        return field;
    }

    /**
     * Returning the key here keeps toString and getField in agreement for every constant.
     */
    @Override
    public String toString() {
        return getField();
    }
}
