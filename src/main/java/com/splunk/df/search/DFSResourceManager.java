/*
 * Registers coordinator entries by sid (only BATCH execution is handled) and reserves a receive
 * port for each id from the window 19000–28999. Three maps and sets are shared: batchInfoMap holds
 * the entries, and dfcReceivePortMap and usedPorts are kept in step, so a port appears in
 * usedPorts exactly while some id maps to it. Removal, the shutdown drain and port reservation run
 * under stateLock. addDri, getResourceInfo and numDfcs touch batchInfoMap without taking it.
 */
package com.splunk.df.search;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/*
 * This is an internal class to the Data Fabric Service (DFS) and keeps track of the registered DFCs
 * and the receive ports reserved for them.
 */

public class DFSResourceManager implements DFSSearchConstants {

    static final Logger logger = Logger.getLogger(DFSResourceManager.class);

    /**
     * Per-sid record of the coordinator's port and state; state starts as UNKNOWN and only
     * PENDING_SHUTDOWN counts as ready to shut down.
     */
    static public class DFSResourceInfo {
        private int dfcPort;

        public int getDfcPort() {
            return this.dfcPort;
        }

        private DFSSearchCoordinatorState coordinatorStateFromHandle;
        private DFSSearchCoordinatorState coordinatorState;

        public DFSResourceInfo(String sid, DFExecutionType executionType, int dfcExecutionPort) {
            this.dfcPort = dfcExecutionPort;

            this.coordinatorState = DFSSearchCoordinatorState.UNKNOWN;
        }

        public boolean isCoordinatorReadyToBeShutdown() {
            return this.coordinatorState == DFSSearchCoordinatorState.PENDING_SHUTDOWN;
        }

        public void setCoordinatorState(DFSSearchCoordinatorState coordinatorState) {
            this.coordinatorState = coordinatorState;
        }

        public void setCoordinatorPort(int dfcPort) {
            this.dfcPort =dfcPort;
        }

        public DFSSearchCoordinatorState getState() {
            return coordinatorState;
        }

        public void setLauncher(DFCLauncherEmbedded dfcLauncher) { }
    }

    private HashMap<String, DFSResourceInfo> batchInfoMap;
    private HashMap<String, Integer> dfcReceivePortMap;
    private Object stateLock = null;
    private Set<Integer> usedPorts;

    public DFSResourceManager() {
        this.batchInfoMap = new HashMap<>();
        this.stateLock = new Object();

        this.usedPorts = new HashSet<>();
        this.dfcReceivePortMap = new HashMap<>();
    }

    /**
     * Returns null when sid is not registered; any type other than BATCH throws a RuntimeException
     * instead of returning.
     */
    public DFSResourceInfo getResourceInfo(String sid, DFExecutionType executionType) {
        if (executionType.equals(DFExecutionType.BATCH)) {
            return this.batchInfoMap.get(sid);
        }
        else {
            throw new RuntimeException(String.format("execution mode: %s not supported", executionType.toString()));
        }
    }

    /**
     * Copies every entry into the caller's map as sid to port and empties batchInfoMap. Ports are
     * not released here, so they stay in usedPorts and dfcReceivePortMap.
     */
    public void ShutAndGetAllCoordinatorInfo(HashMap<String, Integer>
            allCoordinator) {

        synchronized (this.stateLock) {
            Iterator iter = this.batchInfoMap.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry<String, DFSResourceInfo> mapEntry = (Map.Entry<String, DFSResourceInfo>) iter.next();
                DFSResourceInfo dri = mapEntry.getValue();
                allCoordinator.put(mapEntry.getKey(), dri.dfcPort);
                iter.remove();
            }
        }
    }

    /**
     * The port is released before the entry is removed. Non-BATCH types are ignored. This method
     * runs while holding stateLock.
     */
    public void removeResourceInfo(String sid, DFExecutionType executionType) {
        if (executionType.equals(DFExecutionType.BATCH)) {
            synchronized (this.stateLock) {
                // releaseReceivePort takes no lock of its own, so it depends on running inside
                // this synchronized block.
                releaseReceivePort(sid);
                this.batchInfoMap.remove(sid);
                logger.info(String.format("removed dfc registration since it has shutdown: dfc id: %s, remaining num dfcs running: %d", sid, this.batchInfoMap.size()));
            }
        }
    }

    public void addDri(String sid, DFExecutionType executionType, DFSResourceInfo dri) {
        if (executionType.equals(DFExecutionType.BATCH)) {
            this.batchInfoMap.put(sid, dri);
        }
    }

    public int numDfcs() {
        return this.batchInfoMap.size();
    }

    /**
     * Returns a port in 19000–28999, or -1 after 10000 probes find every port taken. Example: a
     * hashCode of 123456 with no earlier port gives base 123456 and a start of 3456 + 19000 =
     * 22456.
     */
    public int getReceivePort(String id) {
        Integer reservedPort = null;

        if (logger.isDebugEnabled()) {
            logger.debug("Current receive port map:" + dfcReceivePortMap.toString());
        }
        synchronized (stateLock) {
            // If the dfc id already has a port, release it; its value offsets the search for a new one
            reservedPort = dfcReceivePortMap.remove(id);
            if (reservedPort != null) {
                usedPorts.remove(reservedPort);
            }
        }

        int base = id.hashCode() + (reservedPort == null ? 0 : reservedPort.intValue());
        // Clearing the sign bit keeps the modulo non-negative; a hashCode of -1 becomes
        // Integer.MAX_VALUE.
        base = base & Integer.MAX_VALUE; // this is a quick trick to make this non-negative
        int p = base % 10000 + 19000;
        int tryCount=0;
        while (tryCount++<10000) {
            // The lock is taken once per probe, so the check and the reservation are atomic only
            // for that single port; another thread can take a port between probes.
            synchronized (stateLock) {
                if (!usedPorts.contains(p)) {
                    logger.info("Reserved receive port: " + p);
                    usedPorts.add(p);
                    dfcReceivePortMap.put(id, p);
                    return p;
                }
            }
            p++;
            // Wraps from 29000 back to 19000 so probing covers the whole window of 10000 ports.
            if (p==19000+10000) {
                p = 19000;
            }
        }
        return -1;
    }

    /**
     * Caller must hold stateLock. Returns false when the id has no reserved port and changes
     * nothing.
     */
    private boolean releaseReceivePort(String id) {
        if (!dfcReceivePortMap.containsKey(id)) {
            return false;
        }
        int mappedPort = dfcReceivePortMap.remove(id);
        usedPorts.remove(mappedPort);
        logger.info("Unreserved receive port: " + mappedPort);
        return true;
    }
}
