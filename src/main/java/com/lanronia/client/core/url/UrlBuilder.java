/*
 * Assembles request URLs as base URL, API prefix, resource fragment and then a parameter string
 * built from EnumUrlTerm values. build dispatches on the method. SEARCH goes to buildSearch, which
 * always uses the /api/v1 prefix; other methods use the object's own prefix and substitute any
 * EMBEDDED_ID into the fragment. getParams renders ID as a leading /value segment and the other
 * terms as key=value pairs joined by &, and appendParams reuses it to extend an existing URL.
 */
package com.lanronia.client.core.url;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public final class UrlBuilder {

	private static final String ENCODING = "UTF-8";
	private static final String EQUALS = "=";
	private static final String SLASH = "/";
	private static final String AND = "&";
	public static final String QUESTION_MARK = "?";
	private static final String DOT = ".";
	public static final String COMMA = ",";

	private UrlBuilder() {
	}

	public static String build(EnumUrlMethod method, EnumUrlObject object, String baseUrl) {
		// Passes an empty parameter map, so only base, prefix and fragment are emitted.
		return build(method,object,createMap(null,null),baseUrl);
	}

    public static String build(EnumUrlMethod method, EnumUrlObject object, EnumUrlTerm key, String value, String baseUrl) {
        return build(method, object, createMap(key, value), baseUrl);
    }
	
    public static String build(EnumUrlMethod method, EnumUrlObject object, Map<EnumUrlTerm, String> params, String baseUrl) {
        String url = null;
        switch (method) {
            case SEARCH:
                url = buildSearch(object, params, baseUrl);
                break;
            default:
                url = build(object, params, baseUrl);
                break;
        }
        return url;
    }

    public static String build(EnumUrlObject object, EnumUrlTerm key, String value, String baseUrl) {
        return build(object, createMap(key, value), baseUrl);
    }
    
    public static String build(EnumUrlObject object, Map<EnumUrlTerm, String> params, String baseUrl) {
		StringBuilder url = new StringBuilder();
		if (baseUrl != null) {
			url.append(baseUrl);
		}
		// A null object still gets the /api/v1 prefix, but no fragment.
		String objectApiUrl = null == object ? null : object.getApiFragment();
		if(null == objectApiUrl){
			objectApiUrl = EnumUrlObject.ApiFragment.API_TS_V1_URL.getApiFragment();
		}
		url.append(objectApiUrl);
		if (object != null) {
			String objectUrlFragment = object.getUrlFragment();

			// Replace the "EMBEDDED_ID" from object.getUrlFragment()
			if (null != params && params.get(EnumUrlTerm.EMBEDDED_ID) != null ) {
			    objectUrlFragment = objectUrlFragment.replace(EnumUrlTerm.EMBEDDED_ID.getUrlFragment(),params.get(EnumUrlTerm.EMBEDDED_ID));
			}
			url.append(objectUrlFragment);
		}
		// E.g. DATASOURCE with ID 5 and LIMIT 10 and a null base gives
		// /api/v1/datasources/5?limit=10.
		url.append(getParams(params));
		return url.toString();

	}

    /**
     * For example [/datasources/123]
     */
    public static String buildById(EnumUrlObject object, String id, String baseUrl) {
        return build(object, EnumUrlTerm.ID, id, baseUrl);
    }
    
    public static String buildSearch(EnumUrlObject object, EnumUrlTerm key, String value, String baseUrl) {
        return buildSearch(object, createMap(key, value), baseUrl);
    }
    
    public static String buildSearch(EnumUrlObject object, Map<EnumUrlTerm, String> params, String baseUrl) {
        StringBuilder url = new StringBuilder();

        if (baseUrl != null) {
            url.append(baseUrl);
        }
        url.append(EnumUrlObject.ApiFragment.API_TS_V1_URL.getApiFragment());
        // With no object the path ends in /search, e.g. /api/v1/search?q=abc. Object fragments
        // here get no ### substitution.
        if (object == null) { // search method.
            url.append(EnumUrlMethod.SEARCH.getUrlFragment()).append(getParams(params));
        }else{
            url.append(object.getUrlFragment()).append(getParams(params));
        }
        return url.toString();

    }
    
    public static String appendParams(String url, EnumUrlTerm key, String value) {
        return appendParams(url, createMap(key, value));
    }
    
	/**
	 * Append additional parameter to the URL
	 */
	public static String appendParams(String url, Map<EnumUrlTerm, String> params) {
		// The parameter string starts with ? or /, and that character is dropped before the joiner
		// is chosen. A url without ? gets ?, a url already ending in ? or & gets nothing, and any
		// other url gets &. E.g. x?a=1 plus LIMIT 5 gives x?a=1&limit=5.
		StringBuilder urlBuilder = new StringBuilder(getParams(params));
		if (url != null) {
			urlBuilder.deleteCharAt(0); // remove the leading character of the parameters.
			if (!url.contains(QUESTION_MARK)) {
				urlBuilder.insert(0, QUESTION_MARK);
			} else if ((url.contains(AND) && !url.endsWith(AND)) || (url.contains(QUESTION_MARK) && !url.endsWith(QUESTION_MARK) && !url.endsWith(AND))) {
				urlBuilder.insert(0, AND);
			}
			urlBuilder.insert(0, url);
		}
		return urlBuilder.toString();
	}
	
	public static String getParams(EnumUrlTerm key, String value) {
        return getParams(createMap(key, value));
    }
	
	public static String getParams(Map<EnumUrlTerm, String> params) {
		StringBuilder url = new StringBuilder();
		if (params == null) {
			return url.toString();
		}

		int startQuestionMarkIndex = 0;

		for (Map.Entry<EnumUrlTerm, String> entry : params.entrySet()) {
			// Null keys and null or empty values produce nothing.
			if (entry.getKey() == null || entry.getValue() == null || entry.getValue().isEmpty()) {
				continue;
			}

			// Only terms flagged for encoding go through URLEncoder.
			String value = entry.getKey().encodeValue() ? encode(entry.getValue()) : entry.getValue();
			
			// ID moves to the front as /value whatever the map's iteration order, and the ?
			// position is set right after it. Other pairs follow the map's iteration order.
			if (EnumUrlTerm.ID.equals(entry.getKey())) { // for id parameter.
				url.insert(0, SLASH);
				url.insert(SLASH.length(), value);
				startQuestionMarkIndex = SLASH.length() + value.length();// insert '?' after the id part.
			}else if (EnumUrlTerm.EMBEDDED_ID.equals(entry.getKey())) {// for some of the GET requests where "EMBEDDED_ID" is present -> "/datasources/###/datasourcemappings"
				// do nothing parameter has been replaced
			}
			else {
				url.append(entry.getKey().getUrlFragment()).append(EQUALS).append(value)
						.append(AND);
			}
		}

		// only when query parameters follow the id part
		if (url.length() > 0 && startQuestionMarkIndex < url.length() - 1) {
			url.insert(startQuestionMarkIndex, QUESTION_MARK); //insert ? post url part.
		}
		// Drops the & that follows the last key=value pair.
		int lastSeparatorIndex = url.lastIndexOf(AND);
		if (lastSeparatorIndex > 0 && lastSeparatorIndex == url.length() - 1) {
			url.deleteCharAt(url.length() - 1);
		}
		return url.toString();
	}
	
	

	

	/**
     * This method generates string of <table>[.<field1_name>],[<table>[.<field2_name>]...
     */
	public static String getUrlFields(Enum<?> table, Collection<Enum<?>> fields) {
        // E.g. TABLE with fields NAME and ID gives TABLE.NAME,TABLE.ID. A null table gives
        // NAME,ID, and an empty collection gives an empty string.
        StringBuffer urlFieldsBuffer = new StringBuffer();

        boolean firstField = true;
        for (Enum<?> field : fields) {
            // add comma for all fields except the first
            if (!firstField) {
                urlFieldsBuffer.append(COMMA);
            } else {
                firstField = false;
            }
            // eventually add table name
            if (table != null) {
                urlFieldsBuffer.append(table.toString()).append(DOT);
            }
            // add column name
            urlFieldsBuffer.append(field.toString());
        }
        return urlFieldsBuffer.toString();
    }

	/**
	 * A null key gives an empty map, which means no parameters. A null value is kept here but
	 * later skipped by getParams.
	 */
	private static Map<EnumUrlTerm, String> createMap(EnumUrlTerm key,String value){
		Map<EnumUrlTerm, String> params = new HashMap<EnumUrlTerm, String>();
		if(null != key){
			params.put(key, value);
		}
		return params;
	}
	
	private static String encode(String value) {
		try {
			// URLEncoder turns spaces into +, so "a b" becomes a+b; on
			// UnsupportedEncodingException the raw value is returned.
			return value == null ? value : URLEncoder.encode(value, ENCODING);
		} catch (UnsupportedEncodingException ex) {
			return value;
		}
	}

	
}
