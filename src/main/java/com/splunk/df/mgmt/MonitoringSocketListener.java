package com.splunk.df.mgmt;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.log4j.Logger;

/**
 * A listener that can be launched from a Spark worker node. It accepts
 * connections on the socket and does nothing else.
 * 
 * @deprecated See {@link DfmDriver}
 */
@Deprecated
public class MonitoringSocketListener {

   /**
    * Shared, unbounded pool: every launched listener holds one thread for its whole lifetime.
    */
   private static ExecutorService execService = Executors.newCachedThreadPool();

   Logger logger = Logger.getLogger(MonitoringSocketListener.class);

   ServerSocket ss;

   public MonitoringSocketListener(ServerSocket socket) {
      ss = socket;
   }

   public void launch() {

      execService.submit(new Runnable() {

         @Override
         public void run() {
            logger.debug("Entering listener loop");
            // The outer loop restarts accept after an IOException, so a closed socket makes this
            // log errors in a tight loop.
            while(true) {
               Socket s = null;
               try {
                  while((null != (s = ss.accept())) ) {
                     logger.info("Just accepted connection");
                     // Connections are only accepted; nothing is read from them before they are
                     // closed.
                     s.getInputStream();
                     s.close();
                  }
               } catch (IOException ex) {
                  logger.error("Problem listening to socket", ex);
               }
            }
         }

      });

      logger.debug("Runnable submitted. This method now return.");
   }
}
