/*
 * Boots an OSGi framework found through ServiceLoader, installs every class-path entry by
 * reference, and checks the system property that the plug-in sets once it is activated. launch
 * builds the framework and activates the plug-in, and start wraps it, stops the whole framework
 * and then reads the property. Each launch uses a fresh temporary storage directory and overwrites
 * the shared logFile, so a test always reads the log of its latest run. The folder arguments
 * decide which extension registrations are present, and main prints the resulting property for the
 * folders given.
 */
package com.solbera.xulrunner.configuration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.ServiceLoader;

import org.junit.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;

/**
 * Starts the plug-in in Equinox with the class path's bundles, its plain jars as the CSS bundle
 * that the workbench requires, and the bundle folders given
 */
public class ActivatorTest {

	private static final String STUB = "stubs/org.eclipse.atf.mozilla.ide.core";
	private static final String EXAMPLE = "src/test/resources/example";
	private static final String NO_EXTENSION = "No extension found for extension point " + Activator.XORED_EXT_POINT;

	private static Path logFile;

	public static void main(String[] args) throws Exception {
		System.out.println(Activator.PROPERTY_NAME + "=" + start(args));
	}

	private static String start(String... bundleFolders) throws Exception {
		// Bundle 0 is the system bundle, so stopping it shuts down the framework and all bundles;
		// the system property outlives them and is read afterwards.
		launch(bundleFolders).getBundleContext().getBundle(0).stop();
		return System.getProperty(Activator.PROPERTY_NAME);
	}

	/**
	 * Returns the plug-in's bundle, activated by loading one of its classes
	 */
	private static Bundle launch(String... bundleFolders) throws Exception {
		Path storage = Files.createTempDirectory("equinox");
		logFile = storage.resolve(".log");
		// Takes the first FrameworkFactory on the class path, and the console and file logging
		// settings let tests inspect what the plug-in logs.
		Framework framework = ServiceLoader.load(FrameworkFactory.class).iterator().next().newFramework(Map.of(
				Constants.FRAMEWORK_STORAGE, storage.toString(), "eclipse.consoleLog", "true", "osgi.logfile", logFile.toString()));
		framework.start();
		BundleContext context = framework.getBundleContext();
		Bundle plugin = null;
		String plainJars = "";
		// Entries that are OSGi bundles install normally, while jars without a symbolic name are
		// collected as the class path of the synthetic CSS bundle.
		for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
			try {
				Bundle bundle = context.installBundle("reference:" + new File(entry).toURI());
				if (Activator.PLUGIN_ID.equals(bundle.getSymbolicName())) {
					plugin = bundle;
				} else if (bundle.getSymbolicName() == null && entry.endsWith(".jar")) {
					// Each jar adds a leading comma that substring(1) strips below, so at least
					// one plain jar must be on the class path.
					plainJars += ",external:" + entry;
				}
			} catch (BundleException e) {
				// the framework's own jar, already there as the system bundle
			}
		}
		// The manifest makes the plain jars, referenced as external paths, the class path of a
		// bundle named org.apache.batik.css that exports the SAC packages.
		Files.writeString(Files.createDirectories(storage.resolve("batik/META-INF")).resolve("MANIFEST.MF"), "Bundle-ManifestVersion: 2\nBundle-SymbolicName: org.apache.batik.css\nBundle-Version: 1.19\nBundle-ClassPath: "
				+ plainJars.substring(1) + "\nExport-Package: org.w3c.css.sac;org.w3c.css.sac.helpers;version=1.3.0\n");
		context.installBundle("reference:" + storage.resolve("batik").toUri());
		// The folders are started before the plug-in, so their extension registrations already
		// exist when it activates.
		for (String folder : bundleFolders) {
			context.installBundle("reference:" + new File(folder).toURI()).start();
		}
		// Under its declared activation policy the plug-in may wait for a class load before
		// activating, and loading IUsesXulRunner forces that.
		plugin.start(Bundle.START_ACTIVATION_POLICY);
		plugin.loadClass(IUsesXulRunner.class.getName());
		return plugin;
	}

	@Test
	public void defaultPointTakesPrecedenceOverOwnPoint() throws Exception {
		// Installing STUB before EXAMPLE yields the default folder, while EXAMPLE alone yields the
		// own folder.
		assertEquals(new File(EXAMPLE, "default").getAbsolutePath(), start(STUB, EXAMPLE));
		assertEquals(new File(EXAMPLE, "own").getAbsolutePath(), start(EXAMPLE));
	}

	@Test
	public void nothingFoundKeepsEarlierValueAndLogsWhy() throws Exception {
		// System properties persist across frameworks, so this value must survive a launch in
		// which nothing is found.
		System.setProperty(Activator.PROPERTY_NAME, "earlier");
		assertEquals("earlier", start());
		String log = Files.readString(logFile);
		assertTrue(log.contains("Extension point " + Activator.DEFAULT_EXT_POINT + " is not registered"));
		assertTrue(log.contains(NO_EXTENSION));
		assertEquals("earlier", start(STUB, "src/test/resources/broken"));
		// launch replaced logFile, so this reads the log of the broken run, not the previous one.
		log = Files.readString(logFile);
		assertTrue(log.contains("Internal error while reading the XULRunner path"));
		assertTrue(log.contains("java.io.FileNotFoundException"));
		assertTrue(log.contains(NO_EXTENSION));
	}

	@Test
	public void getDefaultIsNullAfterStop() throws Exception {
		Bundle plugin = launch();
		Bundle framework = plugin.getBundleContext().getBundle(0);
		// Reflection reaches the Activator loaded by the bundle, whose static state is separate
		// from the copy on the test's class loader.
		Method getDefault = plugin.loadClass(Activator.class.getName()).getMethod("getDefault");
		assertNotNull(getDefault.invoke(null));
		plugin.stop();
		assertNull(getDefault.invoke(null));
		// Unlike start, launch leaves the framework running, so it is stopped here.
		framework.stop();
	}

}
