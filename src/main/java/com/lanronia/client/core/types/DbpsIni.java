/*
 * Wraps an ini4j Ini in a configuration cloned from the global one. That configuration turns
 * escaping off, allows a global section, empty options and repeated options, and uses backslash as
 * the path separator. Each loading constructor first runs the no-argument constructor, so this
 * configuration is in place before any content is parsed. The File constructor loads only when
 * JitFile reports that the file exists. Otherwise it logs and prints a warning and leaves the ini
 * empty.
 */
package com.lanronia.client.core.types;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.net.URL;
import java.util.logging.Logger;

import org.ini4j.Config;
import org.ini4j.Ini;
import org.ini4j.InvalidFileFormatException;
import org.ini4j.spi.WinEscapeTool;

public class DbpsIni extends Ini {

	private static final Logger LOG = Logger.getLogger(DbpsIni.class.getName());
	
	private static final long serialVersionUID = 3734174898736301023L;

	public static final char WINDOWS_PATH_SEPARATOR = '\\';

	/**
	 * this constructor builds DbpsIni by using empty ini file
	 */
	public DbpsIni() {
		super();
		// Cloning leaves the global configuration, which other Ini instances share, unchanged.
		Config config = Config.getGlobal().clone();

		config.setEscape(false);
		config.setGlobalSection(true);
		config.setEmptyOption(true);
		config.setMultiOption(true);
		config.setPathSeparator(WINDOWS_PATH_SEPARATOR);

		setConfig(config);
	}
	public DbpsIni(File file) throws IOException, InvalidFileFormatException {
		this();
		// The file is recorded even when it is missing or null.
		setFile(file);
		if (JitFile.UTILS.exists(file)) {
			String message = "* " + '"' + file.getAbsolutePath() + '"' + " will be used as source file";
			LOG.finer(message);
			System.out.println(message);
			this.load();
		} else {
			String message = "! " + "Requested ini file " + ((null==file)?"(null)":('"'+file.getAbsolutePath()+'\'')) + " does NOT exist";
			LOG.warning(message);
			System.out.println(message);
		}
	}

	public DbpsIni(URL url) throws IOException, InvalidFileFormatException {
		this();
		this.load(url);
	}

	public DbpsIni(InputStream inputStream) throws IOException, InvalidFileFormatException {
		this();
		this.load(inputStream);
	}

	public DbpsIni(Reader reader) throws IOException, InvalidFileFormatException {
		this();
		this.load(reader);
	}
	
	public String escape(String value) {
		return WinEscapeTool.getInstance().escape(value);
	}

	public String unescape(String value) {
		return WinEscapeTool.getInstance().unescape(value);
	}


}
