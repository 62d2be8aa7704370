package com.lanronia.client.core.json.field;

/**
 * Represents the OAuth 2 token response fields; REFRESH_TOKEN's field is also the refresh grant type.
 */
public enum EnumOAuthField {
    ACCESS_TOKEN("access_token"),
    REFRESH_TOKEN("refresh_token"),
    EXPIRES_IN("expires_in"),
    ERROR("error"),
    ERROR_DESCRIPTION("error_description");

    private String field;

    private EnumOAuthField(String field) {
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
