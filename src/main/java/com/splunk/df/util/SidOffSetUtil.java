/*
 * Single shared counter, never reset; each getSidOffSet call increments it and returns "sid_" plus
 * the new value, starting with "sid_1".
 */
package com.splunk.df.util;

public class SidOffSetUtil {
    private static SidOffSetUtil single_instance = null;

    private Integer offset = 0;

    //Disabling Constructor
    private SidOffSetUtil() {}

    public static SidOffSetUtil getInstance(){
        if(single_instance == null){
            single_instance = new SidOffSetUtil();
        }
        return single_instance;
    }

    public String getSidOffSet(){
        this.offset++;
        return  "sid_"+Integer.toString(this.offset);
    }
}
