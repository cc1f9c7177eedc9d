/*
 * Runs an embedded Felix OSGi framework that loads external transformer jars as bundles and
 * returns the service each one registers under its class name. Transformers are cached by class
 * name, so each class is installed once per instance. On a worker the jar path is first resolved
 * through the distributed files manager.
 */
package com.splunk.df.search.compute.container.felix;

import com.splunk.df.search.compute.container.SoftContainerService;
import com.splunk.df.search.compute.files.DistributedFilesMgrFactory;
import com.splunk.df.search.compute.sdk.ExternalTransformer;
import com.splunk.df.search.compute.transformers.ExternalCommandMetadataRegistry;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.apache.felix.framework.Felix;
import org.apache.felix.framework.util.FelixConstants;
import org.apache.log4j.Logger;
import org.osgi.framework.Bundle;
import org.osgi.util.tracker.ServiceTracker;

public class FelixSoftContainerService implements SoftContainerService {
	private static final Logger logger = Logger.getLogger(FelixSoftContainerService.class);

	private HashMap<String, ExternalTransformer> transformers = new HashMap<String, ExternalTransformer>();
	private Felix f;

	public FelixSoftContainerService() {
		HashMap<String, Object> map = new HashMap<String, Object>();
		// Exports the SDK package from the host class path at version 1.0.0, so bundles resolve
		// those types from the same loader that the cast in getTransformer uses.
		map.put("org.osgi.framework.system.packages.extra", String.format("%s; version=1.0.0", "com.splunk.df.search.compute.sdk"));
		
		// Cleans bundle storage on first init, so bundles installed by earlier runs are not
		// reloaded.
		map.put(FelixConstants.FRAMEWORK_STORAGE_CLEAN, FelixConstants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
		List<Object> list = new LinkedList<Object>();
		map.put(FelixConstants.SYSTEMBUNDLE_ACTIVATORS_PROP, list);
		
		map.put("ds.showtrace", "true");
		map.put("ds.showerrors", "true");
		f = new Felix(map);
		
		try {
		    f.init();
		    f.start();
		    logger.info(String.format("Felix soft container: started external search transformer soft container"));
		} catch (Throwable t){
			t.printStackTrace();
		    // Any startup failure is printed and then rethrown unchecked, so construction fails.
		    throw new RuntimeException(t);
		}

	}
	
	@Override
	public ExternalTransformer getTransformer(final ExternalCommandMetadataRegistry.ExternalCommandMetadata meta, boolean worker) {
		
		try {
			String etClass = meta.getClassName();
			ExternalTransformer et = transformers.get(etClass);
			if (et != null)
				return et;
			logger.debug(String.format("Felix soft container: could not find transformer: %s in cache, hence constructing", etClass));
			
			// get jar path
			if (worker) {
				// get dist file
				String libName = meta.getLibFileName();
				String workerLibPath = DistributedFilesMgrFactory.getManager().getFilePath(libName);
				// Overwrites the metadata's path with the worker-local one, so later readers of
				// this metadata see that path too.
				meta.setLibFilePath(workerLibPath);
				logger.debug(String.format("Felix soft container: worker lib path used for transformer-> %s: %s", etClass, workerLibPath));
			}
			else
				logger.debug(String.format("Felix soft container: master lib path used for transformer-> %s: %s", etClass, meta.getLibFilePath()));
			
			String jarPath = meta.getLibFilePath();
			String jarUri = "file://" + jarPath;
			logger.debug(String.format("Felix soft container:  jar uri: %s", jarUri));
			
			Bundle b = this.f.getBundleContext().installBundle(jarUri);			
			b.start();
			logger.debug(String.format("Felix soft container: bundle started: %s, location: %s, bundle context: %s", b, b.getLocation(), 
					b.getBundleContext()));
			
			// Tracks services registered under the transformer's class name, as seen from the new
			// bundle's context.
			ServiceTracker st = new ServiceTracker(b.getBundleContext(), etClass,  null);
			st.open();
			logger.debug(String.format("Felix soft container: opened service tracker on bundle: %s, class: %s", b.getLocation(), etClass));
			
			// getService returns one tracked service, or null when none is registered.
			et = (ExternalTransformer) st.getService();
			transformers.put(etClass, et);
			
			logger.debug(String.format("Felix soft container: external transformer handle created: jar: %s, et name: %s, et class: %s", 
					jarPath, et.getName(), et.getClass().getName()));
			
			return et;
		} catch (Throwable t) {
			logger.error(String.format("Felix soft container: error creating transformer: %s from %s", meta.getClassName(), meta.getLibFilePath()), t);
			// Each failure, including install and start errors, is logged with the class and path
			// and then rethrown unchecked.
			throw new RuntimeException(t);
		}
	}
	
	@Override
	public void stopService() {
		try {
			this.f.stop();
			// A timeout of 0 waits until the framework has fully stopped; any error during the
			// stop is ignored.
			this.f.waitForStop(0);
			logger.info(String.format("Felix soft container: container stopped"));
		} catch (Throwable e) {		
		}
	}
	
	@Override
	public void finalize() {
		this.stopService();
	}

}
