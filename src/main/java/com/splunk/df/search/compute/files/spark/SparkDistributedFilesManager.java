/*
 * Resolves a file name to the local path Spark has fetched it to on this node, through
 * SparkFiles.get. It is Serializable so it can be shipped inside tasks.
 */
package com.splunk.df.search.compute.files.spark;

import com.splunk.df.search.compute.files.DistributedFilesManager;

import java.io.Serializable;

import org.apache.log4j.Logger;
import org.apache.spark.SparkFiles;

public class SparkDistributedFilesManager implements DistributedFilesManager,Serializable {
    final static Logger logger = Logger.getLogger(SparkDistributedFilesManager.class);
    private static final long serialVersionUID = 1L;

    @Override
    public String getFilePath(String fileName) {
        String filePath = SparkFiles.get(fileName);
        return filePath;
    }
}
