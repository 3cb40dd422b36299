/*
 * Resolves a path inside a named bundle to an absolute file-system path.
 */
package com.solbera.xulrunner.configuration;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URL;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Platform;

/**
 * The utility class
 */
public class Util {

	public static String getPathForBundle(String bundleId, IPath path) throws IOException {
		URL url = FileLocator.find(Platform.getBundle(bundleId), path, null);
		// A missing entry surfaces as a FileNotFoundException with no message.
		if (url == null) {
			throw new FileNotFoundException();
		}

		// A file URL may mean extracting packed bundle content to disk first.
		url = FileLocator.toFileURL(url);
		return new File(url.getFile()).getAbsolutePath();
	}

}
