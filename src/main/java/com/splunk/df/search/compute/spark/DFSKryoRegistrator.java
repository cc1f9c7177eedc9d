/*
 * Sets up each Kryo instance that Spark builds. It turns off reference tracking, requires every
 * serialized class to be registered, and registers the classes from KryoRegisteredClassHolder in
 * list order. SearchResultImpl gets a serializer that hands work to SearchResultFactory; every
 * other class uses Kryo's default serializer.
 */
package com.splunk.df.search.compute.spark;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.splunk.df.search.compute.SearchResult;
import com.splunk.df.search.compute.SearchResultFactory;
import com.splunk.df.search.compute.SearchResultImpl;

import org.apache.log4j.Logger;
import org.apache.spark.serializer.KryoRegistrator;

public class DFSKryoRegistrator implements KryoRegistrator {
    final static Logger logger = Logger.getLogger(DFSKryoRegistrator.class);
    /**
     * Comma-separated extra class names, appended after the built-in list; an empty value means
     * the built-in list only.
     */
    static String extraKryoClasses = "";

    public void registerClasses(Kryo kryo) {
        // Without reference tracking, an object reached twice is written twice, and a cyclic graph
        // cannot be written.
        kryo.setReferences(false);
        kryo.setCopyReferences(false);
        // Kryo throws when asked to serialize any class that is missing from the registered list.
        kryo.setRegistrationRequired(true);

        Serializer s = new Serializer() {
            @Override
            public void write(Kryo kryo, Output output, Object object) {
                try {
                    SearchResultFactory.write(output, (SearchResult) object);
                } catch (Throwable t) {
                    logger.error(String.format("error writing search result: %s to kryo output, reason: %s", object.toString(),
                        t.getMessage()), t);
                    throw new RuntimeException(String.format("error writing object: %s to kryo output", object.toString()), t);
                }
            }

            @Override
            public Object read(Kryo kryo, Input input, Class aClass) {
                // This serializer is registered only for SearchResultImpl, so it rejects any other
                // class.
                if (!aClass.equals(SearchResultImpl.class)) {
                    throw new RuntimeException(String.format("cannot read class: %s", aClass.getName()));
                }

                SearchResultImpl r = SearchResultFactory.readSr(input);
                return r;
            }
        };

        Class[] classes = KryoRegisteredClassHolder.getClasses(extraKryoClasses);
        for (int i = 0, len =  classes.length; i < len; i++) {
            Class c = classes[i];
            if (c.equals(SearchResultImpl.class)) {
                kryo.register(c, s);
            } else {
                kryo.register(c);
            }
        }
    }
}
