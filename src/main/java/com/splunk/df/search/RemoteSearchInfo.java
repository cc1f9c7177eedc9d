/*
 * Serializable holder for a remote search's sid and peer count, with FSH and scaled-FSH flags and
 * an optional base sid for metrics. The sid and the peer count can be changed after construction.
 */
package com.splunk.df.search;

import java.io.Serializable;

public class RemoteSearchInfo implements Serializable{
    private static final long serialVersionUID = 1L;
    private String sid;
    private final String scaledFshBaseSid;
    private int numPeers;
    private final boolean isScaledFSH, isFSH;

    /**
     * Leaves both flags false and the base sid null, so getSidForFSHMetrics returns the current
     * sid.
     */
    public RemoteSearchInfo(String sid, int numPeers) {
        this.sid = sid;
        this.numPeers = numPeers;
        this.isFSH = false;
        this.isScaledFSH = false;
        this.scaledFshBaseSid = null;
    }
    
    public RemoteSearchInfo(String sid, int numPeers, boolean isFSH, boolean isScaledFSH, String baseSid) {
        this.sid = sid;
        this.numPeers = numPeers;
        this.isFSH = isFSH;
        this.isScaledFSH = isScaledFSH;
        this.scaledFshBaseSid = baseSid;
    }

    public void setSid(String sid) {
        this.sid = sid;
    }

    public String sid() {
        return this.sid;
    }
    
    /**
     * Decided only by the "fsh" prefix of the current sid, independent of the isFSH flag. Calling
     * setSid can change the answer, and a null sid throws NullPointerException.
     */
    public boolean isSearchFederated() {
        if (this.sid.startsWith("fsh")) {
            return true;
        }
        return false;
    }
    
    public String getSidForFSHMetrics() {
        return this.scaledFshBaseSid == null ? this.sid : this.scaledFshBaseSid;
    }

    public int numPeers() {
        return this.numPeers;
    }

    public void setNumPeers(int numPeers) {
        this.numPeers = numPeers;
    }
    
    public boolean isScaledFSH() {
        return this.isScaledFSH;
    }
    
    public boolean isFSH() {
        return isFSH;
    }
}
