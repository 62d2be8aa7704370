/*
 * Names the query and path terms UrlBuilder can place in a URL, each holding the text used as its
 * key and whether its value is URL-encoded.
 */
package com.lanronia.client.core.url;

public enum EnumUrlTerm {
    ACCESS_TOKEN    ("access_token"),
    CLIENT_ID       ("client_id"),
    CLIENT_SECRET   ("client_secret"),
    /**
     * FIELDS values are appended unencoded, so the commas and dots from getUrlFields stay literal.
     */
    FIELDS          ("fields", false),
    GRANT_TYPE      ("grant_type"),
    EMBEDDED_ID     ("###"),//special case if id like /datasources/###/credentials
    /**
     * ID has no key text; UrlBuilder emits its value as a path segment instead.
     */
    ID,
    LIMIT           ("limit"),
    MODELTYPE       ("modelType"),
    OFFSET          ("offset"),
    PASSWORD        ("password"),
    REFRESH_TOKEN   ("refresh_token"),
    SEARCH          ("q"),
    USERNAME        ("username"),
    SINCE           ("since"),
    PARENT_ID       ("parentId"),
    ELEMENT_TYPE    ("elementType");

	private String urlFragment;
	private boolean encodeValue;

	EnumUrlTerm() {
        this(null);
    }

    EnumUrlTerm(String urlFragment) {
        this(urlFragment, true);
    }

    EnumUrlTerm(String urlFragment, boolean encodeValue) {
        this.urlFragment = urlFragment;
        this.encodeValue = encodeValue;
    }

    public String getUrlFragment() {
        return urlFragment;
    }

    public boolean encodeValue() {
        return encodeValue;
    }
}
