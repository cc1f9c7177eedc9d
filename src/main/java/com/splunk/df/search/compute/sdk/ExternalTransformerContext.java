/*
 * Key lookup whose result type is taken from the caller's generic type.
 */
package com.splunk.df.search.compute.sdk;

public interface ExternalTransformerContext {
    public <T> T get (final String key);
}
