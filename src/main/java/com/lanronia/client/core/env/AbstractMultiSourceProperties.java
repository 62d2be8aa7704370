/*
 * Base for settings that come from system properties, an ini file or a default, tried in that
 * order by the getPropertyOrFromIni and getFileFromPropertyOrIni families. Subclasses supply the
 * ini and a properties map, and values read from the ini and names passed to newFile are expanded
 * through that map. File lookups return null for files that don't exist, so each fallback step
 * tests existence before trying the next source.
 */
package com.lanronia.client.core.env;

import com.lanronia.client.core.types.DbpsIni;
import com.lanronia.client.core.types.JitFile;
import com.lanronia.client.core.types.JitString;
import com.sun.jna.Platform;

import java.io.File;

public abstract class AbstractMultiSourceProperties {

	protected static final boolean IS_WINDOWS = Platform.isWindows();

	public static final String CURRENT_FOLDER = ".";

	public static final String PARENT_FOLDER = "..";

	/**
	 * Fixed at class load from the JNA platform check: a backslash on Windows, a slash elsewhere.
	 */
	public static final char PATH_SEPARATOR =
		IS_WINDOWS ? '\\' : '/';

	protected String getFromIni(
			Object sectionName,
			Object key,
			String defaultValue) {
		
		// An empty value, not only a missing one, falls back to the default.
		String result = getFromIni(sectionName, key);
		
		if (JitString.UTILS.isEmpty(result)) 
			result = defaultValue;

		return result;
	}

	protected String getFromIni(Object sectionName, Object key) {
		String result = null;

		// Returns null when the subclass has no ini; otherwise the raw value is expanded through
		// the properties map before it is returned.
		if (null != getIni()) {
			result = getIni().get(sectionName, key);
			
			result = getPropertiesMap().expandProperties(result);
		}

		return result;
	}

	protected String getProperty(String key, String defaultValue) {
		String result = getProperty(key);
		if (JitString.UTILS.isEmpty(result))
			result = defaultValue;
		return result;
	}

	protected String getProperty(String key) {
		return System.getProperty(key);
	}

	protected String getPropertyOrFromIni(
			String propertyKey, 
			Object sectionName, 
			Object fromIniKey, 
			String defaultValue) {
		
		String result = getPropertyOrFromIni(propertyKey, sectionName, fromIniKey);
		
		if (JitString.UTILS.isEmpty(result)) 
			result = defaultValue;
		
		return result;
	}

	protected String getPropertyOrFromIni(
			String propertyKey, 
			Object sectionName, 
			Object fromIniKey) {
		
		// A non-empty system property always wins over the ini entry.
		String result = getProperty(propertyKey);
		if (JitString.UTILS.isEmpty(result))
			result = getFromIni(sectionName, fromIniKey);
		return result;
	}

	protected File getFileFromIni(Object sectionName, Object key, File aDir, String aFileName, File defaultValue) {
		File result = getFileFromIni(sectionName, key, aDir, aFileName);
		
		// The default is used when the ini entry and the file under aDir are both missing.
		if (JitFile.UTILS.doesNotExist(result)) 
			result = defaultValue;
		
		return result;
	}

	protected File getFileFromIni(Object sectionName, Object key, File aDir, String aFileName) { 
		File result = getFileFromIni(sectionName, key);
		// Falls back to aFileName inside aDir, which is itself null when that file is missing.
		if (JitFile.UTILS.doesNotExist(result)) 
			result = newFile(aDir, aFileName);
		return result;
	}

	/**
	 * @return the existing file named by the ini entry, or null
	 */
	protected File getFileFromIni(Object sectionName, Object key) {
		File result = null;
		String fileName = getFromIni(sectionName, key);
		if (JitString.UTILS.isNotEmpty(fileName)) {
			result = newFile(fileName);
		}
		return result;
	}
		
	protected File getFileFromProperty(final String key) {
		File result = null;
		// The property value goes through newFile, so it is expanded like ini values and yields
		// null when the file is absent.
		final String fileName = System.getProperty(key);
		if (JitString.UTILS.isNotEmpty(fileName)) {
			result = newFile(fileName);
		}
		return result;
	}
			
	protected File getFileFromPropertyOrIni(
			String propertyKey, 
			Object sectionName,
			Object fromIniKey, 
			String defaultFileName) {
		
		// Tries the property, then the ini entry, then defaultFileName, which also yields null
		// when that file does not exist.
		File result = getFileFromPropertyOrIni(propertyKey, sectionName, fromIniKey);
		
		if (JitFile.UTILS.doesNotExist(result)) 
			result = newFile(defaultFileName);
		
		return result;
	}
			
	protected File getFileFromPropertyOrIni(String propertyKey, Object sectionName, Object fromIniKey) {
		File result = getFileFromProperty(propertyKey);
		if (JitFile.UTILS.doesNotExist(result)) {
			result = getFileFromIni(sectionName, fromIniKey);
		}
		return result;
	}

	protected abstract DbpsIni getIni();

	protected abstract AbstractClientCoreProperties.SanctCglmIniPropertiesMap getPropertiesMap();

	
	/**
	 * Expands properties in the file name.
	 * 
	 * @param aFileName
	 * @return the file, or null if it does not exist
	 */
	protected File newFile(String aFileName) {
		aFileName = getPropertiesMap().expandProperties(aFileName);
		return newFile0(aFileName);
	}
	
	/**
	 * Same existence check as newFile but without expansion, for callers that must not touch the
	 * properties map.
	 */
	protected File newFile0(String aFileName) {
		File result = new File(aFileName);
		if (JitFile.UTILS.doesNotExist(result)) 
			result = null;
		return result;
	}

	protected File newFile(File aDir, String aFileName) { 
		aFileName = getPropertiesMap().expandProperties(aFileName);
		return newFile0(aDir, aFileName);
	}

	protected File newFile0(File aDir, String aFileName) { 
		File result = new File(aDir, aFileName);
		if (JitFile.UTILS.doesNotExist(result)) 
			result = null;
		return result;
	}

}
