/*
 * Resolves licensing settings from an ini file found in the directory named by the system property
 * com.lanronia.client.cglm.dir, or the current directory when that is unset or empty.
 * LicPropDbpsIni looks there for cglm.ini, then cglm_art.ini, then cglm_rap.ini, and records the
 * directory as a side effect of locating the file. SanctCglmIniPropertiesMap provides the
 * variables that the base class expands in ini values and file names, and it reads the ini
 * directory, so locating the ini comes first. ProductId reads the product id from the license
 * section.
 */
package com.lanronia.client.core.env;

import com.lanronia.client.core.types.DbpsIni;
import com.lanronia.client.core.types.JitDbpsIni;
import com.lanronia.client.core.types.JitFile;
import com.lanronia.client.core.types.JitPropertiesMap;
import com.lanronia.client.core.types.JitString;
import com.sun.jna.platform.win32.Shell32Util;
import com.sun.jna.platform.win32.ShlObj;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class AbstractClientCoreProperties extends AbstractMultiSourceProperties {

	public class ProductId extends JitString {
		static final String PRODUCT_ID_KEY = "ProductID";

		@Override
		protected String build() {
			String result = getFromIni(LICENSE_SECTION, PRODUCT_ID_KEY);
			// Any value other than PRODUCT_ID_RAPIDSQL, including a missing entry, becomes
			// PRODUCT_ID_DBARTISAN, so the result is always one of the two constants.
			if (!PRODUCT_ID_RAPIDSQL.equals(result)) {
				result = PRODUCT_ID_DBARTISAN;
			}
			return result;
		}
	}

	public class SanctCglmIniPropertiesMap
			extends JitPropertiesMap {

		@Override
		protected Map<String, String> build() {
			Map<String, String> result = new HashMap<String, String>();
			
			// getIniDir forces the ini lookup first, so both directory variables get the directory
			// where the file was found, or the configured directory when none was.
			final String iniDir = getIniDir();

			result.put("MODULE_DIR",  iniDir);
			result.put("ROOTDIR",  iniDir);

			// Only Windows gets the shell-folder entries; elsewhere the map holds just MODULE_DIR
			// and ROOTDIR. COMMON_HOME and COMMON_APPDATA resolve to the same folder.
			if (IS_WINDOWS) {
			    result.put("HOME", Shell32Util.getFolderPath(ShlObj.CSIDL_PROFILE));
			    result.put("APPDATA", Shell32Util.getFolderPath(ShlObj.CSIDL_APPDATA));
			    result.put("COMMON_HOME", Shell32Util.getFolderPath(ShlObj.CSIDL_COMMON_APPDATA));
			    result.put("COMMON_APPDATA", Shell32Util.getFolderPath(ShlObj.CSIDL_COMMON_APPDATA));
			}
			return result;
		}
	}

	class LicPropDbpsIni extends JitDbpsIni { 
	    private final static String COM_LANRONIA_CLIENT_CGLM_DIR_KEY = "com.lanronia.client.cglm.dir";
		protected final static String DEFAULT_CGLM_DIR = ".";
		
		/**
		 * Holds one entry, the configured directory, so buildIniFile searches a single place.
		 */
		private final String[] cglmSubdirsSearchOrder;
		
		private String iniDir;

		/**
		 * Each call prints the value to standard output and logs it at FINE.
		 */
		protected String getIniDir() {
			final String prefix = "* LicPropDbpsIni.getIniDir(): ";
			final String msg = prefix + "'" + iniDir + "'";
			System.out.println(msg); LOGGER.log(Level.FINE, msg);
			return iniDir; 
		}

		private void setIniDir(final String dirName) {
			final String prefix = "* LicPropDbpsIni.setIniDir( '" + dirName + "'" + " )";
			System.out.println(prefix); LOGGER.log(Level.FINE, prefix);
			this.iniDir = dirName; 
		}

		
		/**
		 * The system property is read once, when the enclosing properties object is built, so
		 * later changes to it have no effect.
		 */
		LicPropDbpsIni() {
			String dirName = System.getProperty(COM_LANRONIA_CLIENT_CGLM_DIR_KEY);
			{
				final String prefix = "* LicPropDbpsIni. " + COM_LANRONIA_CLIENT_CGLM_DIR_KEY + ":";
				final String message = prefix + " '" + dirName + "'";
				System.out.println(message); LOGGER.log(Level.FINE, message);
			}
			if (null == dirName || dirName.isEmpty()) {
				dirName = DEFAULT_CGLM_DIR;
			}
			{
				final String message = "* LicPropDbpsIni. IniDir: '" + dirName + "'";
				System.out.println(message); LOGGER.log(Level.FINE, message);
			}
			
			cglmSubdirsSearchOrder = new String[] {
					dirName
				};
		}
		
		
		static final String LICENSE_INI_FILE = "cglm.ini";
		static final String LICENSE_INI_FILE_ART = "cglm_art.ini";
		static final String LICENSE_INI_FILE_RAP = "cglm_rap.ini";
	
		@Override 
		protected File buildIniFile() {
			// The first directory that yields a file wins and becomes the ini directory.
			for (final String dirName : cglmSubdirsSearchOrder) {
				final File result = buildIniFile(dirName);
				if (null != result) {
					setIniDir(dirName);
					return result;
				}
			}
			// Even when no file is found the ini directory is set to the first entry, so getIniDir
			// has a value while null is returned.
			setIniDir(cglmSubdirsSearchOrder[0]);
			return null;
		}
		
		/**
		 * Uses newFile0, not newFile, so names are not expanded through the properties map, whose
		 * build asks for the ini directory. newFile0 yields null for an absent file, so the result
		 * is null when the directory or all three files are missing.
		 */
		protected File buildIniFile(String dirName) {
			final File dir = AbstractClientCoreProperties.this.newFile0(dirName);
			if (JitFile.UTILS.exists(dir)) {
	
				File result = AbstractClientCoreProperties.this.newFile0(dir, LICENSE_INI_FILE);
				
				if (JitFile.UTILS.doesNotExist(result)) {
	
					result = AbstractClientCoreProperties.this.newFile0(dir, LICENSE_INI_FILE_ART);
	
					if (JitFile.UTILS.doesNotExist(result)) 
						result = AbstractClientCoreProperties.this.newFile0(dir, LICENSE_INI_FILE_RAP);
	
				}//if (JitFile.UTILS.doesNotExist(result))
				
				return result;
			}//if (JitFile.UTILS.exists(dir))
	
			return null;
		}
	
	}

	public String getProductId() {
		return productId.get();
	}
	
	@Override
	public SanctCglmIniPropertiesMap getPropertiesMap() {
		return cglmIniVarsMap;
	}

	public static final String SQ = "'";

	protected static final String LIBRARY_NAME = "ConnectClient";
	
	public static final String LICENSE_SECTION = "Lanronia License Management";

	public static final String PRODUCT_ID_DBARTISAN = "14009";

	public static final String PRODUCT_ID_RAPIDSQL = "14609";
	
	
    protected static final Logger LOGGER = Logger.getLogger(AbstractClientCoreProperties.class.getName());

	/**
	 * This initializer runs before the constructor body, so the search directory is fixed before
	 * productId and the variables map exist.
	 */
	private final LicPropDbpsIni licPropDbpsIni = new LicPropDbpsIni();

	@Override
	protected DbpsIni getIni() { 
		return licPropDbpsIni.get();
	}

	public String getIniDir() {
		// locating the ini file sets the ini directory
		licPropDbpsIni.get();
		return licPropDbpsIni.getIniDir();
	}

	protected AbstractClientCoreProperties() {
		this.productId = new ProductId();
		this.cglmIniVarsMap = new SanctCglmIniPropertiesMap();
	}

	private ProductId productId;
	
	private SanctCglmIniPropertiesMap cglmIniVarsMap;
}
