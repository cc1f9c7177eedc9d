/*
 * Pairs a set of distinct objects with the bytes of a HyperLogLog sketch; both fields are public
 * and are merged in place.
 */
package com.splunk.df.search.compute.transformers.aggregatevalues;

import com.clearspring.analytics.stream.cardinality.HyperLogLog;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

public class EdcErrorInfo implements Serializable {
  public Set<Object> objectSet;
  public byte[] hllBytes;
  public EdcErrorInfo(){
    try{
      // Starts from an empty sketch, and any failure is rethrown unchecked.
      this.hllBytes = new HyperLogLog(16).getBytes();
      this.objectSet = new HashSet<>();
    } catch(Exception e){
      throw new RuntimeException(e);
    }
  }
  public EdcErrorInfo(Set<Object> objectSet, byte[] hllBytes){
    this.hllBytes = hllBytes;
    this.objectSet = objectSet;
  }
}
