/*
 * Shared holder, reached through getInstance, for an sid, a server signature and a counter. init
 * stores both strings and resets the counter.
 */
package com.splunk.df.util;

public class SidMetaInfoUtil {
    private static SidMetaInfoUtil single_instance = null;

    private String sid;
    private String shSignature;
    private Integer offset = 0;

    //Disabling Constructor
    private SidMetaInfoUtil() {}

    public static SidMetaInfoUtil getInstance(){
        if(single_instance == null){
            single_instance = new SidMetaInfoUtil();
        }

        return single_instance;
    }

    public void init (String sid, String shServer) {
        this.sid = sid;
        this.shSignature = shServer;
        this.offset = 0;
    }

    /**
     * Increments and then formats, so the first call after init returns "1_".
     */
    public String getSidOffSet(){
        this.offset++;
        return  Integer.toString(this.offset)+"_";
    }

    public String getShSignature() {
        return shSignature;
    }

    public String getSid() {
        return sid;
    }
}
