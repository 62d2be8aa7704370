/*
 * HTTP verbs for URL building; only SEARCH carries a path fragment, and the others hold null.
 */
package com.lanronia.client.core.url;

public enum EnumUrlMethod {
	DELETE,
	GET,
	POST,
	PUT,
	SEARCH("/search");

    private String urlFragment;

    EnumUrlMethod() {
        this(null);
    }
    
	EnumUrlMethod(String urlFragment) {
		this.urlFragment = urlFragment;
	}

	public String getUrlFragment() {
		return urlFragment;
	}
}
