/*
 * Serializable map from command name to metadata describing a custom command: its name, class
 * name, and library file name and path. JavaJarExternalCommandMetadata supplies a jar-based form,
 * and the library path can be replaced after registration.
 */
package com.splunk.df.search.compute.transformers;

import com.splunk.df.search.compute.ComputeEngineConstants;

import java.io.Serializable;
import java.util.HashMap;

import org.apache.log4j.Logger;

public class ExternalCommandMetadataRegistry implements Serializable, ComputeEngineConstants {
    static final Logger logger = Logger.getLogger(ExternalCommandMetadataRegistry.class);
    private static final long serialVersionUID = 1L;

    /* ExternalCommandMetadata
     *
     *  - Stores metadata about a custom command, including how to invoke it.
     *
     */
    public abstract static class ExternalCommandMetadata implements Serializable {
        private static final long serialVersionUID = 1L;

        private String commandName;
        private String clazz;
        private String libFileName;
        private String libFilePath;

        /**
         * Package-private, so only classes in this package can subclass it; arguments run library
         * name, library path, command name, class.
         */
        ExternalCommandMetadata(String libFileName, String libFilePath, String name, String clazz) {
            this.commandName = name;
            this.clazz = clazz;
            this.libFileName = libFileName;
            this.libFilePath = libFilePath;
        }

        public String getCommandName() { return commandName; }
        public String getClassName() { return clazz; }
        public String getLibFileName() { return libFileName; }
        public String getLibFilePath() { return libFilePath; }
        /**
         * The debug log pairs the unchanged library file name with the new path.
         */
        public void setLibFilePath(String path) {
            logger.debug(String.format("Set path for file: %s -> %s", libFileName, path));
            libFilePath = path;
        }
    }

    public static class JavaJarExternalCommandMetadata extends ExternalCommandMetadata {
        private static final long serialVersionUID = 1L;

        public JavaJarExternalCommandMetadata(String commandName, String jarName, String jarPath, String clazz) {
            // Reorders its arguments into the base constructor's order: jar name and path first,
            // then command name and class.
            super(jarName, jarPath, commandName, clazz);
        }

        /**
         * The jar field shows the library path, not the jar name.
         */
        public String toString() {
            return String.format("type: jar, command: %s, jar: %s, class: %s",
                    getCommandName(), getLibFilePath(), getClassName());
        }
    }

    private HashMap<String, ExternalCommandMetadata> registry;
    public ExternalCommandMetadataRegistry() {
        registry = new HashMap<>();
    }

    public void addMetadata(String commandName, ExternalCommandMetadata metadata) {
        // A repeated command name replaces the earlier metadata.
        registry.put(commandName, metadata);
    }

    public ExternalCommandMetadata getMetdata(String commandName) {
        // Returns null for an unregistered name.
        return registry.get(commandName);
    }
};
