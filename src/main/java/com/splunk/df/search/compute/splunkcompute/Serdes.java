/*
 * Writes batches of records to a stream through a Flushable writer, finishes the writer with end,
 * and reads records back using that same writer object.
 */
package com.splunk.df.search.compute.splunkcompute;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;

public interface Serdes {

    void write(Flushable os, Iterator<SplunkRecord> srs) throws IOException;

    Iterator<SplunkRecord> read(Flushable serdesObj, InputStream is) throws IOException;

    void end(Flushable os) throws IOException;

    Flushable createWriter(final OutputStream os);
}
