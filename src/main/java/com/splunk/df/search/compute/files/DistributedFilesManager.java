/*
 * Resolves a file reference to a path usable on the local node.
 */
package com.splunk.df.search.compute.files;

public interface DistributedFilesManager {
	String getFilePath(String absolutePath);

}
