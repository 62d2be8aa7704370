/*
 * Names the JSON keys of an OAuth client, each constant holding its exact key in camel case;
 * toString returns that key, so constants can be used directly as field names.
 */
package com.lanronia.client.core.json.field;

/**
 * Represents JSON fields relating to OAuth clients.
 */
public enum EnumOAuthClientField {
    CLIENT("client"),
    CLIENTID("clientId"),
    SECRET("secret"),
    HOME("home"),
    CLIENTTYPE("clientType"),
    NATIVETYPE("nativeType"),
    STEWARDS("stewards");

    private String field;

    private EnumOAuthClientField(String field) {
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
