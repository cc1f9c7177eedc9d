/*
 * Provides one shared set of soft container services keyed by name. The set is created eagerly
 * when the class loads and holds a single Felix-backed entry under "felixSoftContainerService".
 */
package com.splunk.df.search.compute.container;

import com.splunk.df.search.compute.ComputeEngineConstants;
import com.splunk.df.search.compute.container.felix.FelixSoftContainerService;

import java.util.HashMap;

public class SoftContainerFactory implements ComputeEngineConstants {
	public SoftContainerFactory() {
		// Instance field initializers run before this body, so the map already exists here.
		containers.put("felixSoftContainerService", new FelixSoftContainerService());
	}

	private static SoftContainerFactory singleton = new SoftContainerFactory();

	public static SoftContainerFactory instance() {
		return singleton;
	}

	private HashMap<String, SoftContainerService> containers = new HashMap<String, SoftContainerService>();

	public SoftContainerService getService(String name) {
		return containers.get(name);
	}

	public void stopService(String name) {
		this.getService(name).stopService();
	}

}
