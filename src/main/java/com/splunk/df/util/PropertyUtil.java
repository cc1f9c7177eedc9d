/*
 * Resolves configuration values by asking the Environment given to the constructor for an
 * environment-style name first, then falling back to config.properties loaded from the classpath.
 * getInstance lazily creates one shared instance with a new Environment.
 */
package com.splunk.df.util;

import java.io.InputStream;
import java.util.Properties;

import org.apache.log4j.Logger;

public class PropertyUtil {
    static Logger logger = Logger.getLogger(PropertyUtil.class);
    static PropertyUtil instance = null;
    Properties props;
    Environment env;

    public static PropertyUtil getInstance() {
        if (instance == null) {
            instance = new PropertyUtil(new Environment());
        }
        return instance;
    }

    public PropertyUtil(Environment environment) {
        String configFile = "config.properties";
        ClassLoader loader = Thread.currentThread().getContextClassLoader();

        props = new Properties();
        env = environment;

        try {
            InputStream stream = loader.getResourceAsStream(configFile);
            // If the file cannot be read, the trace is printed and props stays empty, so only
            // environment values resolve.
            props.load(stream);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public String getProperty(String key) {
        String value = env.getenv(convertToEnvName(key));
        if (value == null) {
            value = props.getProperty(key);
        }
        // values may hold credentials, so only the key is logged
        logger.info(String.format("Key=%s", key));
        return value;
    }

    /**
     * For example "db.host" becomes "DB_HOST".
     */
    public String convertToEnvName(String key) {
        return key.replace('.', '_').toUpperCase();
    }
}
