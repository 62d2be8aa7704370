/*
 * Expands ${NAME} placeholders in strings using a lazily built map that subclasses supply.
 */
package com.lanronia.client.core.types;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class JitPropertiesMap extends AbstractLazyInitializedObject<Map<String, String>> {

	static final String REGEX = "\\$\\{([A-Za-z_0-9]+)\\}";
	static final Pattern EXPR = Pattern.compile(REGEX);

	public String expandProperties(String value) {
		String retVal = value;
		if (null != retVal) {
			Matcher matcher = EXPR.matcher(retVal);
			Map<String, String> dbpsEnvironmentMap = get();
			while (matcher.find()) {
				// Names are upper-cased before lookup, so ${home} reads the key HOME, and unknown
				// names become empty. Each match replaces every occurrence of that exact
				// placeholder in retVal, while the matcher still scans the original string.
				String envValue = dbpsEnvironmentMap.get(matcher.group(1).toUpperCase());
				if (null == envValue) {
	                envValue = "";
                }else{
    //              Escapes backslashes and dollar signs so the value is used literally as replacement.
	                    envValue = Matcher.quoteReplacement(envValue);}
				
                retVal = Pattern.compile(Pattern.quote(matcher.group(0))).matcher(retVal).replaceAll(
						envValue);
			}
		}
		return retVal;
	}
}
