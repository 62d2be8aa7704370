/*
 * Lazily holds a File for the current directory and offers existence checks through the shared
 * UTILS instance.
 */
package com.lanronia.client.core.types;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

public class JitFile extends AbstractLazyInitializedObject<File> {
	protected static final Logger LOGGER = Logger.getLogger(JitFile.class.getName());

	private static final String HERE = ".";

	public static final JitFile UTILS = new JitFile();

	protected JitFile() {
	    //protected
	}

	@Override
	protected File build() {
		return new File(HERE);
	}

	public boolean exists() {
		return this.exists(get());
	}

	public boolean doesNotExist() {
		return !this.exists();
	}

	/**
	 * A null file counts as missing through isValid. Each check logs at FINE or WARNING and also
	 * prints the same text, e.g. "- JitFile: File 'null' does NOT exist".
	 */
	public boolean exists(File file) {
		boolean res = isValid(file);

		if (res) {
			res = file.exists();
		}

		String quote = "'";
		String auxMessage = (res ? "+" : "-")
				+ " JitFile: File " + quote + file + quote + (res ? " exists" : " does NOT exist");
		LOGGER.log(res ? Level.FINE : Level.WARNING, auxMessage);
		System.out.println(auxMessage);
		return res;
	}

	public boolean doesNotExist(File file) {
		return !this.exists(file);
	}

}
