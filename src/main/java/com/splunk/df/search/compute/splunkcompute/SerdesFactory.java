/*
 * A singleton that picks the record serializer. The DFS_SERDES_TYPE environment variable holds the
 * enum index of the type, and NATIVE is used when it is unset, blank or invalid.
 */
package com.splunk.df.search.compute.splunkcompute;

import com.splunk.df.search.compute.ComputeEngineConstants;

import org.apache.log4j.Logger;

public class SerdesFactory implements ComputeEngineConstants{
    static final Logger logger = Logger.getLogger(SerdesFactory.class);

    private static SerdesFactory singleton = new SerdesFactory();
    public static SerdesFactory getInstance(){
        return singleton;
    }

    /**
     * The declaration order sets the index read from the environment: 0 is NATIVE, 1 KRYO, 2 JSON
     * and 3 JAVA_NATIVE.
     */
    public enum SerdesType{
        NATIVE,
        KRYO,
        JSON,
        JAVA_NATIVE
    }

    private SerdesType getSerdesType(){
        SerdesType type = SerdesType.NATIVE;
        String typeStr = System.getenv("DFS_SERDES_TYPE");
        // A value such as "2" selects JSON. Text that is not a number, or an index such as "9"
        // that is out of range, throws inside the try; the error is logged and NATIVE is kept.
        if(typeStr != null && !typeStr.trim().isEmpty()){
            try{
                int intType = Integer.valueOf(typeStr);
                type = SerdesType.values()[intType];
            }catch(Throwable t){
                logger.info(String.format("could not parse serdes type to int: %s", typeStr));
            }
        }

        return type;
    }

    /**
     * Reads the environment on every call and returns a new instance each time.
     */
    public Serdes getSerdes(){
        SerdesType type = getSerdesType();
        return getSerdes(type);
    }

    public Serdes getSerdes(SerdesType type){
        if(type.equals(SerdesType.NATIVE)){
            logger.info(String.format("will use native serdes"));
            return new NativeSerdes();
        }

        if(type.equals(SerdesType.KRYO)){
            logger.info(String.format("will use kryo serdes"));
            return new KryoSerdes();
        }

        if(type.equals(SerdesType.JSON)){
            logger.info(String.format("will use json serdes"));
            return new JsonSerdes();
        }

        if(type.equals(SerdesType.JAVA_NATIVE)){
            logger.info(String.format("will use java native serdes"));
            return new JavaSerdes();
        }

        // Reached only if a new enum constant has no branch above.
        throw new RuntimeException(String.format("unsupported type: %s", type.toString()));
    }
}
