/*
 * Looks up localized strings from a resource bundle loaded once when the class initializes, and
 * can fill a single MessageFormat argument into the string it finds.
 */
package com.solbera.xulrunner.configuration;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Externalized strings of the plug-in
 */
public class Messages {

	private static final String BUNDLE_NAME = "com.solbera.xulrunner.configuration.messages"; //$NON-NLS-1$

	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

	private Messages() {
	}

	public static String getString(String key) {
		try {
			return RESOURCE_BUNDLE.getString(key);
		} catch (MissingResourceException e) {
			// A missing key gives a marked placeholder such as !title! instead of an exception, so
			// callers always get a displayable string.
			return '!' + key + '!';
		}
	}

	public static String getString(String key, Object arg) {
		return MessageFormat.format(getString(key), arg);
	}

}
