/*
 * Lazily loads a DbpsIni from the file a subclass supplies. Any error while building is logged as
 * a warning and yields null, so the instance reports itself as invalid.
 */
package com.lanronia.client.core.types;

import java.io.File;
import java.util.logging.Logger;

public abstract class JitDbpsIni extends AbstractLazyInitializedObject<DbpsIni> {
	private static final Logger LOG = Logger.getLogger(JitDbpsIni.class.getName());

	protected abstract File buildIniFile();

	@Override
	protected DbpsIni build() {
		File iniFile = buildIniFile();
		DbpsIni dbpsIni = null;
		try {
			dbpsIni = new DbpsIni(iniFile);

		} catch (Throwable aThr) {
			LOG.warning("! " + "Error while accessing to DbpsIni file. Reason: " + aThr);
		}
		return dbpsIni;
	}



}
