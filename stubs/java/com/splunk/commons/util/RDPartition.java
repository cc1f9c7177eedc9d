// Replacement for the missing AST library (com.splunk.commons), written from its callers in src/main/java: how rdout spreads rows over its receivers (Hash: by the partition keys).
package com.splunk.commons.util;

public enum RDPartition { Hash, VirtualPartitioning }
