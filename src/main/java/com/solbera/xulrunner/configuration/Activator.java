package com.solbera.xulrunner.configuration;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * The activator class controls the plug-in life cycle
 */
public class Activator extends AbstractUIPlugin {

	public static final String PLUGIN_ID = "com.solbera.xulrunner.configuration";
	public static final String DEFAULT_EXT_POINT = "org.eclipse.atf.mozilla.ide.core.xulrunner";
	public static final String XORED_EXT_POINT = PLUGIN_ID + ".xulrunner";
	public static final String PROPERTY_NAME = "org.eclipse.swt.browser.XULRunnerPath";
	
	private static final String ATTR_PATH = "path"; //$NON-NLS-1$
	private static final String ATTR_NAMESPACE_ID = "namespaceIdentifier"; //$NON-NLS-1$

	private static Activator plugin;

	/**
	 * The constructor
	 */
	public Activator() {
	}

	public void start(BundleContext context) throws Exception {
		super.start(context);
		
		plugin = this;

		initializeXULRunnerPath();
	}

	/**
	 * Sets System property with name <code>PROPERTY_NAME</code> to 
	 * path provided by appropriate extension point 
	 */
	private void initializeXULRunnerPath() {
		String path = null;
		try {
			path = getXulRunnerPath(DEFAULT_EXT_POINT);
		} catch (CoreException e) {
			// Reached only when the default point fails, so the default point takes precedence and
			// the second point is never read once the first yields a path. If both fail, both
			// statuses are logged.
			try {
				path = getXulRunnerPath(XORED_EXT_POINT);
			} catch (CoreException ce) {
				// log both error statuses
				getLog().log(e.getStatus());
				getLog().log(ce.getStatus());
			}
		}
		
		// With no path, any existing value of the property is left unchanged.
		if (path != null) {
			System.setProperty(PROPERTY_NAME, path);
		}
	}

	private String getXulRunnerPath(String extPointID) throws CoreException {
		IExtensionPoint point = Platform.getExtensionRegistry().getExtensionPoint(extPointID);
		if (point == null) {
			throw new CoreException(new Status(
					IStatus.WARNING, PLUGIN_ID, Messages.getString("Activator.warning.extNotRegistered", extPointID))); //$NON-NLS-1$
		}

		IExtension[] extensions = point.getExtensions();
		// loop only for best practices compliance. No matter
		// the point has exactly one extension
		for (int i = 0; i < extensions.length; ++i) {
			try {
				// Only the first configuration element of the first extension is used.
				IConfigurationElement element = extensions[i].getConfigurationElements()[0];
	
				String path = element.getAttribute(ATTR_PATH);
				String bundleId = element.getAttribute(ATTR_NAMESPACE_ID);
				// Without an explicit namespace attribute, the namespace of the declaring extension
				// names the bundle to resolve the path in.
				if (bundleId == null) {
					bundleId = element.getDeclaringExtension().getNamespaceIdentifier();
				}
				return Util.getPathForBundle(bundleId, new Path(path));
	
			} catch (Throwable e) {
				throw new CoreException(new Status(IStatus.ERROR, PLUGIN_ID, Messages.getString("Activator.internalError"), e)); //$NON-NLS-1$
			}
		}
		// the loop should finish on first iteration
		// Reached only when the point has no extensions.
		throw new CoreException(new Status(
				IStatus.WARNING, PLUGIN_ID, Messages.getString("Activator.warning.extNotFound", extPointID))); //$NON-NLS-1$
	}
	
	public void stop(BundleContext context) throws Exception {
		plugin = null;
		super.stop(context);
	}

	public static Activator getDefault() {
		return plugin;
	}

}
