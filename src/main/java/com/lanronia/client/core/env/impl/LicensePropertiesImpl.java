/*
 * Supplies the license-management directories (root, slip, info, license and lib) as Files through
 * one shared INSTANCE. Each getter delegates to the get() of its own JitFile holder, and that
 * holder's build() reads the "Lanronia License Management" ini section through inherited helpers.
 * The slip, info and license builds call getRootDir(), so building any of them also reaches the
 * root holder; the lib build does not.
 */
package com.lanronia.client.core.env.impl;

import com.lanronia.client.core.env.AbstractClientCoreProperties;
import com.lanronia.client.core.env.LicenseProperties;
import com.lanronia.client.core.types.JitFile;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Each license directory comes from its own JitFile subclass, read from the "Lanronia License
 * Management" ini section.
 */
public class LicensePropertiesImpl extends AbstractClientCoreProperties implements LicenseProperties 
{
	private static final String SQ = "'";
	private static final String LICENSE_MANAGEMENT_SECTION = "Lanronia License Management";
	protected static final Logger LOGGER = Logger.getLogger( LicensePropertiesImpl.class.getName() );
	/**
	 * Created during class initialization. Because the constructor is protected, other instances
	 * can only come from this package or from subclasses.
	 */
	public static final LicensePropertiesImpl INSTANCE = new LicensePropertiesImpl();
	/**
	 * Field initializers run before the constructor body, so every holder exists before any getter
	 * can be called.
	 */
	private RootDir rootDir = new RootDir();
	private SlipDir slipDir = new SlipDir();
	private InfoDir infoDir = new InfoDir();
	private LicenseDir licenseDir = new LicenseDir();
	private LibDir libDir = new LibDir();
	
	protected LicensePropertiesImpl() {
		super();
	}
	@Override
	public File getRootDir()    {		
		return rootDir.get();
	}
	@Override
	public File getSlipDir()    {		
		return slipDir.get();
	}
	@Override
	public File getInfoDir()    {		
		return infoDir.get();
	}
	@Override
	public File getLicenseDir() {		
		return licenseDir.get();
	}
	@Override
	public File getLibDir()     {		
		return libDir.get();
	}	
	/**
	 * The holders are non-static inner classes, which lets build() call the enclosing instance's
	 * getRootDir().
	 */
	class RootDir extends JitFile        {		
		final static String ROOT_DIR_KEY   = "RootDir";
		final static String DEFAULT_ROOT_DIR   = ".";
		@Override
		protected File build() {
			// "." is passed as the default value for the RootDir key.
			String rootDirPath = getFromIni(LICENSE_MANAGEMENT_SECTION, ROOT_DIR_KEY, DEFAULT_ROOT_DIR);
			File result = newFile(rootDirPath);
			// The message shows both the resolved File and the raw ini text, so any difference
			// between them is visible. It is written to the FINE logger and also to standard
			// output.
			String msg = "* LicensePropertiesImpl RootDir():            " + SQ + result + SQ
			           + "; rootDirPath(): " + SQ + rootDirPath + SQ;
			LOGGER.log(Level.FINE, msg);
			System.out.println(msg);
			return result;
		}    
	}
	class SlipDir extends JitFile        {		
		final static String SLIP_DIR_KEY   = "SlipDir";
		final static String DEFAULT_LIB_SUBDIR = "";
		@Override
		protected File build() {
			// getRootDir() is used for two of the arguments, and the default subpath here is
			// empty.
			File result = getFileFromIni(LICENSE_MANAGEMENT_SECTION, SLIP_DIR_KEY, getRootDir(), DEFAULT_LIB_SUBDIR, getRootDir());
			return result;
		}    
	}
	class InfoDir extends JitFile        {
		final static String INFO_DIR_KEY   = "InfoDir";
		final static String DEFAULT_INFO_SUBDIR   = ".licenses";
		@Override
		protected File build() {
			// Same lookup as the slip directory, but with ".licenses" as the default subpath.
			return getFileFromIni(LICENSE_MANAGEMENT_SECTION, INFO_DIR_KEY, getRootDir(), DEFAULT_INFO_SUBDIR, getRootDir());
		}    
	}
	class LicenseDir extends JitFile        {
		final static String LICENSE_DIR_KEY   = "LicenseDir";
		final static String DEFAULT_LICENSE_SUBDIR   = "license";
		@Override
		protected File build() {
			// Same lookup, with "license" as the default subpath under the root.
			File result = getFileFromIni(LICENSE_MANAGEMENT_SECTION, LICENSE_DIR_KEY, getRootDir(), DEFAULT_LICENSE_SUBDIR, getRootDir());
			String msg = "* LicensePropertiesImpl LicenseDir().-    " + SQ + result + SQ;
			LOGGER.log(Level.FINE, msg);
			System.out.println(msg);
			return result;
		}    
	}
	class LibDir extends JitFile        {		
		final static String LIB_DIR_KEY   = "LibDir";
		final static String DEFAULT_LIB_SUBDIR   = "lib";
		@Override
		protected File build() {
			// Uses the two-argument lookup, with no root directory and no default subpath.
			File result = getFileFromIni(LICENSE_MANAGEMENT_SECTION, LIB_DIR_KEY );
			// The ternary stops a null result from throwing, and the message then shows 'null'.
			String msg = "* LibDir: " + SQ + (null == result ? result : result.getAbsoluteFile()) + SQ;
			LOGGER.log(Level.FINE, msg);
			System.out.println(msg);
			return result;
		}    
	}
}
