/*
 * Accepts TCP connections on server sockets registered per UUID, splits each connection's text
 * stream into four-line event chunks, and queues them for consumers that call getNextEventChunk. A
 * lazily created singleton keeps a map from UUID to SplunkEventReceivers, and each of those holds
 * one bounded chunk queue shared by all listeners of that UUID. Each add*Listener call registers a
 * receiver and then submits an accept-loop task to a cached thread pool; that task submits one
 * reader task per accepted socket. Reader tasks block while the queue is full, so a slow consumer
 * holds back every sender of that UUID. When accept throws, for example after stopReceiver closed
 * the socket, the loop calls stopReceiver for its own port.
 */
package com.splunk.df.search;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 * Manages the incoming Splunk event receivers.  Receivers listen on server sockets for incoming
 * event chunks and queue them per UUID until they are consumed.
 */
@Deprecated
public class SplunkEventReceiverManager {
  final static Logger logger = Logger.getLogger(SplunkEventReceiverManager.class);
  /**
   * Capacity of each UUID's chunk queue: once 20 chunks wait unconsumed, reader tasks stall in
   * their offer-and-sleep retry loop.
   */
  private static final int CHUNK_CACHE_SIZE = 20;
  /**
   * Read once, at class load, from the DFS_HOME environment variable.
   */
  static String recordingFolder = System.getenv("DFS_HOME")+"/recording/";
  /**
   * Set only inside getInstance, under the class lock.
   */
  private static  SplunkEventReceiverManager singleton = null;

  // Map of UUID and SplunkEventReceivers.
  private HashMap<String, SplunkEventReceivers> receiverMap;
  /**
   * Runs both the per-listener accept loops and the per-connection reader tasks.
   */
  private ExecutorService ses; 
  
  /**
   * Each accepted connection and each listener occupies a thread for its whole life, so the pool
   * grows with them instead of leaving connections unscheduled.
   */
  private SplunkEventReceiverManager() {
    receiverMap = new HashMap<>();
    ses =  Executors.newCachedThreadPool();
    // Called from the constructor, which getInstance runs while holding the class lock, so
    // whatever start does happens once per process.
    start();
  }

  /**
   * Double-checked creation: the unlocked check avoids locking once the instance exists, and the
   * second check under the class lock keeps racing first callers from building two managers.
   */
  public static SplunkEventReceiverManager getInstance() {
	  if(singleton != null) {
		  return singleton;
	  }
	  synchronized(SplunkEventReceiverManager.class){
		  if(singleton == null) {
			  singleton = new SplunkEventReceiverManager();
		  }
	  }
	  return singleton;
  }
  
  private void start() {
  }

  /**
   * Closes only the listener bound to this port. Closing its server socket makes that listener's
   * accept call throw, and the handler then calls stopReceiver again; by then the receiver is
   * already removed, so stopReceiving finds no match and returns.
   */
  public void stopReceiver(String uuid, int port) {
	  SplunkEventReceivers receivers = receiverMap.get(uuid);
	  if (receivers == null) {
		  logger.info("No receivers found for uuid: " + uuid);
		  return;
	  }
	  receivers.stopReceiving(port);
  }
  
  /**
   * Adds a receiver to the receiver manager given a server socket.  If there isn't any receivers of particular uuid, then a new one is 
   * created; otherwise, the receiver is added to the list of receivers.
   * @param uuid
   * @param ss
   */
  public void addRdInListener(String uuid, ServerSocket ss) {
	// Captured up front so the failure handler can name this listener to stopReceiver.
	final int port = ss.getLocalPort();
    SplunkEventReceivers tempReceivers = null;
    // Lookup and insert happen under one lock, so two concurrent first calls for the same UUID
    // share a single SplunkEventReceivers and a single queue.
    synchronized (receiverMap) {
      tempReceivers = receiverMap.get(uuid);
      if (tempReceivers==null) {
        tempReceivers = new SplunkEventReceivers(uuid);
        receiverMap.put(uuid, tempReceivers);
      }
    }
    
    // Registered before the accept loop starts, so stopReceiver can find this listener by port
    // from that point on.
    final SplunkEventReceiver recv = tempReceivers.addReceiver(ss);
    LinkedBlockingDeque<SplunkEventChunk> cc = tempReceivers.getChunkCache();
    final LinkedBlockingDeque<SplunkEventChunk> chunkCache = cc;
    
    ses.submit(new Runnable() {
    	
      public void run() {
        try {
          Socket tempS;
          // Ends only when accept throws, for example once the server socket has been closed.
          while ((tempS=ss.accept())!=null) {
        	  
            final Socket s = tempS;
	        // Each connection gets its own task, so a sender that is slow or blocked does not stop
	        // this loop from accepting others.
	        ses.submit(new Runnable(){
	        	public void run(){
			        String senderHost = s.getInetAddress().getHostName();
			        int senderPort = s.getPort();
			        
			        logger.info("Connected to sender: host: "+senderHost + ", port: " + senderPort);
			        
			        BufferedReader br = null;
			        String line = null;
			        int numChunks = 0;
			        
			        try {
			          // Uses the platform default charset to decode the sender's bytes.
			          br = new BufferedReader(new InputStreamReader(s.getInputStream()));
			          
			          // Blocks in readLine until a line or end of stream arrives, so a sender
			          // that goes quiet without sending EOF keeps this task alive.
			          while(true) {
			            line = br.readLine();
			            // A null line means the sender closed its stream without sending an <EOF>
			            // line; both cases end the read the same way.
			            if (line == null) {
			              break;
			            }
			            
			            // keep the receiver active if EOF hasn't been reached
			            recv.pokeActivity();
			            // Checked only on the first line of a chunk, so an <EOF> line that falls
			            // inside a chunk is taken as chunk content. Any line that starts with
			            // <EOF> matches, including one with trailing text.
			            if (line.startsWith("<EOF>")) {
			              logger.info("Sender: "+senderHost + ":" + senderPort + " has sent <EOF> hence will close the connection");
			              break;
			            }
			            
			            // each chunk is sent as four lines: header, spark lookup code, info CSV and data
			            String header = line;
			            // These three reads are not checked for null: if the stream ends partway
			            // through a chunk, the missing fields are null and the chunk is still
			            // queued.
			            String sparkLookupCode = br.readLine();
			            String infoCsv = br.readLine();
			            String data = br.readLine();
			            // The constructor takes the fields in a different order from how they were
			            // read: header, data, infoCsv, sparkLookupCode.
			            SplunkEventChunk chunk = new SplunkEventChunk(header, data, infoCsv, sparkLookupCode);
			            // Each round waits up to 1000 ms for room, then logs and sleeps 100 ms, so
			            // a full queue logs about once every 1.1 s and retries without limit. An
			            // InterruptedException from offer escapes to the outer catch and ends this
			            // connection.
			            while(!chunkCache.offer(chunk, 1000, TimeUnit.MILLISECONDS)){
			              try{
				            logger.info("Chunk cache full capacity hence waiting before retrying");
			            	Thread.sleep(100);
			              } catch(Throwable t){
			            	logger.error("Error while sleeping");
			              }
			            }
			            // Counts only chunks that were queued; the total is logged when the read
			            // ends.
			            numChunks++;
			          }
			          logger.debug("All events read from sender: "+s.getInetAddress().getHostName() + "; number of chunks: " + numChunks);
			        } catch (Throwable t) {
			          logger.error("Error while reading from sender: "+s.getRemoteSocketAddress(), t);
			        }
			        finally{
			        	// br stays null if getInputStream threw; the socket is closed in either
			        	// case.
			        	if(br != null){
			        		try{
				        		br.close();
				  			    logger.debug("Closed reader for sender: "+s.getRemoteSocketAddress());
			        		} catch(Throwable t) {
				  			    logger.error("Error while closing sender reader",t);
			        		}
			        	}
			        	try{
			        		s.close();
			  			    logger.debug("Closed sender: "+s.getRemoteSocketAddress());
			        	} catch(Throwable t) {
			  			    logger.error("Error while closing socket",t);
			        	}
			        }
	        	}
	        });
          }
        } catch (Throwable t) {
          logger.error("Error in receiver: "+recv+" the receiver might have been closed: " + t.getMessage());
          // Removes and closes this listener; the UUID's SplunkEventReceivers and any chunks
          // already queued stay in the map.
          stopReceiver(uuid, port);
        }
      }
    });
  }

  /**
   * Adds a receiver to the receiver manager given a server socket.  If there isn't any receivers of particular uuid, then a new one is 
   * created; otherwise, the receiver is added to the list of receivers.
   * @param uuid
   * @param ss
   */
  public void addListener(String uuid, ServerSocket ss) {
	// Same registration, accept loop and four-line chunk parsing as addRdInListener, feeding the
	// same per-UUID queue.
	final int port = ss.getLocalPort();
    SplunkEventReceivers tempReceivers = null;
    synchronized (receiverMap) {
      tempReceivers = receiverMap.get(uuid);
      if (tempReceivers==null) {
        tempReceivers = new SplunkEventReceivers(uuid);
        receiverMap.put(uuid, tempReceivers);
      }
    }
    
    final SplunkEventReceiver recv = tempReceivers.addReceiver(ss);
    LinkedBlockingDeque<SplunkEventChunk> cc = tempReceivers.getChunkCache();
    final LinkedBlockingDeque<SplunkEventChunk> chunkCache = cc;
    
    ses.submit(new Runnable() {
    	
      public void run() {
        try {
          Socket tempS;
          while ((tempS=ss.accept())!=null) {
        	  
            final Socket s = tempS;
	        ses.submit(new Runnable(){
	        	public void run(){
			        String senderHost = s.getInetAddress().getHostName();
			        int senderPort = s.getPort();
			        
			        logger.info("Connected to sender: host: "+senderHost + ", port: " + senderPort);
			        
			        BufferedReader br = null;
			        String line = null;
			        int numChunks = 0;
			        
			        try {
			          br = new BufferedReader(new InputStreamReader(s.getInputStream()));
			          
			          while(true) {
			            line = br.readLine();
			            if (line == null) {
			              break;
			            }
			            
			            // keep the receiver active if EOF hasn't been reached
			            recv.pokeActivity();
			            if (line.startsWith("<EOF>")) {
			              logger.info("Sender: "+senderHost + ":" + senderPort + " has sent <EOF> hence will close the connection");
			              break;
			            }
			            
			            // each chunk is sent as four lines: header, spark lookup code, info CSV and data
			            String header = line;
			            String sparkLookupCode = br.readLine();
			            String infoCsv = br.readLine();
			            String data = br.readLine();
			            SplunkEventChunk chunk = new SplunkEventChunk(header, data, infoCsv, sparkLookupCode);
			            while(!chunkCache.offer(chunk, 1000, TimeUnit.MILLISECONDS)){
			              try{
				            logger.info("Chunk cache full capacity hence waiting before retrying");
			            	Thread.sleep(100);
			              } catch(Throwable t){
			            	logger.error("Error while sleeping");
			              }
			            }
			            numChunks++;
			          }
			          logger.debug("All events read from sender: "+s.getInetAddress().getHostName() + "; number of chunks: " + numChunks);
			        } catch (Throwable t) {
			          logger.error("Error while reading from sender: "+s.getRemoteSocketAddress(), t);
			        }
			        finally{
			        	if(br != null){
			        		try{
				        		br.close();
				  			    logger.error("Closed reader for sender: "+s.getRemoteSocketAddress());
			        		} catch(Throwable t) {
				  			    logger.error("Error while closing sender reader",t);
			        		}
			        	}
			        	try{
			        		s.close();
			  			    logger.debug("Closed sender: "+s.getRemoteSocketAddress());
			        	} catch(Throwable t) {
			  			    logger.error("Error while closing socket",t);
			        	}
			        }
	        	}
	        });
          }
        } catch (Throwable t) {
          logger.error("Error in receiver: "+recv+" the receiver might have been closed: " + t.getMessage());
          stopReceiver(uuid, port);
        }
      }
    });
  }

  public SplunkEventChunk getNextEventChunk(String uuid) throws InterruptedException {
    // Returns null both for an unknown UUID and when nothing arrives within 100 ms, so a null
    // result alone does not show which case happened.
    SplunkEventReceivers receivers = receiverMap.get(uuid);
    SplunkEventChunk chunk=null;
    if (receivers==null) {
        logger.info("No receiver found for uuid: "+uuid);
        return null;
    }
    LinkedBlockingDeque<SplunkEventChunk> chunkCache = receivers.getChunkCache();
    chunk = chunkCache.poll(100, TimeUnit.MILLISECONDS);
    return chunk;  
  }

  /**
   * Checks if there are more unprocessed chunks of events or not.
   * @param uuid
   * @return
   */
  public boolean hasMoreChunks(String uuid) {
    // Reports only chunks already queued: it gives false during a gap while senders are still
    // connected, and false for an unknown UUID.
    SplunkEventReceivers recvs = receiverMap.get(uuid);
    if (recvs == null) {
        return false;
    }
    if (!recvs.getChunkCache().isEmpty()) {
        return true;
    } else {
        return false;
    }
  }
  
  /**
   * Wraps one listening server socket. The port is copied at construction so stopReceiving can
   * still match it after the socket is closed.
   */
  private static class SplunkEventReceiver{
    private ServerSocket ss;
    private int port;
    private String uuid;
    SplunkEventReceiver(String uuid, ServerSocket ss) {
      this.uuid = uuid;
      this.ss = ss;
      this.port = ss.getLocalPort();
    }
    
    // activity is not tracked
    void pokeActivity() {
    }
    
    @Override
    public String toString() {
      return "receiver-at-port:"+port + " uuid: "+uuid;
    }

    /**
     * Safe to call twice, because ss is set to null after a successful close. If close throws, ss
     * stays set, so a later call tries again.
     */
    void close() {
      if (ss==null) {
        logger.info("Receiver: "+this+" already closed"); 
        return;
      }
      try {
        ss.close(); 
        ss = null;
        logger.debug("Closed receiver: "+this.toString());
      } catch (Throwable t) {
        logger.error("Could not close server socket", t);
      }
    }
  }
  
  /**
   * Per-UUID group: one bounded queue shared by all its listeners, plus the list of listeners,
   * which addReceiver and stopReceiving guard with the list's own monitor.
   */
  static class SplunkEventReceivers {
    private LinkedBlockingDeque<SplunkEventChunk> chunkCache;
    private ArrayList<SplunkEventReceiver> receivers;
    
    private String uuid;
    private long startTime;
    
    SplunkEventReceivers(String uuid) {
      this.uuid = uuid;
      chunkCache = new LinkedBlockingDeque<>(CHUNK_CACHE_SIZE);
      receivers = new ArrayList<>();
      // Creation time of the group, in epoch milliseconds.
      startTime = System.currentTimeMillis();
    }

    long getStartTime() { return startTime; }
    
    int getNoOfReceivers() { return receivers.size(); }
    
    LinkedBlockingDeque<SplunkEventChunk> getChunkCache() {
      return chunkCache;
    }
    
    SplunkEventReceiver addReceiver(ServerSocket ss) {
      SplunkEventReceiver r = new SplunkEventReceiver(uuid, ss);
      synchronized (receivers) {
        this.receivers.add(r);
      }
      return r;
    }
    
    void removeReceiver(SplunkEventReceiver r) {
      // Closes the socket before removing the receiver from the list.
      r.close();
      this.receivers.remove(r);
    }

    public boolean isEmpty() {
      return this.receivers.isEmpty();
    }

    public void stopReceiving(int port) {
      synchronized (receivers) {
	      Iterator<SplunkEventReceiver> ri = this.receivers.iterator();
	      while (ri.hasNext()) {
	        SplunkEventReceiver receiver = ri.next();
	        if (receiver.port == port) {
	          receiver.close();
	          // The break right after removing through the list keeps the iterator from advancing
	          // over a modified list, which would throw ConcurrentModificationException.
	          receivers.remove(receiver);
	          logger.info("Stopped and removed receiver: "+receiver);
	          break;
	        }
	      }
      }
    }
  }
}
