/*
 * Opens and accepts non-blocking TCP channels, optionally wrapped in TLS through an SSLEngine, and
 * moves length-prefixed messages over them. Servers bind with bindWithRetries or
 * bindWithReservation, clients call connect or connectWithAuthentication, and accept or rdinAccept
 * run the accepting side of the TLS handshake, either inline or on an executor that hands finished
 * channels back through a queue for the selector thread to register. After the handshake every
 * message is a 4-byte big-endian length sent with write, followed by the payload. read fills a
 * buffer exactly and returns the leftover encrypted and decrypted bytes, which the caller must
 * pass into its next read on the same channel. The SSLConfig exchange uses this framing: the
 * connecting side proves a shared secret, asks for the configuration, and the server loop answers
 * with Base64 JSON.
 */
package com.splunk.df.security;

import com.splunk.df.search.DFCCallable;
import com.splunk.df.search.DFCRunnable;
import com.splunk.df.search.DFSExecutorService;
import com.splunk.df.search.DFSProtocolConstants;
import com.splunk.df.search.DFSSearchCoordinator;
import com.splunk.df.search.SearchResultInfoUtils;
import com.splunk.df.search.compute.sdk.Pair;
import com.splunk.df.util.DFSException;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLEngineResult.HandshakeStatus;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.log4j.Logger;
import org.apache.spark.SparkEnv;
import org.json.JSONObject;

public class NIOTls {
    final static Logger logger = Logger.getLogger(NIOTls.class);

    /**
     * Highest valid TCP port; bindWithRetries never scans past it.
     */
    private static final int MAX_PORT = 65535;
    /**
     * Top of the well-known port range 0 to 1023; when bindWithRetries wraps around it restarts
     * one above this, at 1024.
     */
    private static final int LAST_RESERVED_PORT = 1023;


    /**
     * Per-channel state stored as a selector key attachment: the engine for the channel, plus the
     * encrypted and decrypted bytes a previous read received beyond the message it was asked for.
     * The server loop in startSSLConfigInfoProviderServer passes these buffers into read and
     * stores what read returns, so bytes of the next message are not lost between selector
     * wakeups.
     */
    public static class ChannelAttachment {
        public SSLEngine sslEngine;
        /**
         * Encrypted bytes already taken from the socket but not yet unwrapped, in read mode; null
         * until a read returns some.
         */
        public ByteBuffer remainingNetBuffer;
        /**
         * Decrypted bytes not yet copied out, in read mode, with the position marking how much has
         * been consumed.
         */
        public ByteBuffer remainingAppBuffer;

        /**
         * Starts with no leftover bytes, as is the case right after a handshake.
         */
        public ChannelAttachment(SSLEngine sslEngine) {
            this(sslEngine, null, null);
        }

        public ChannelAttachment(SSLEngine sslEngine, ByteBuffer remainingNetBuffer, ByteBuffer remainingAppBuffer) {
            this.sslEngine = sslEngine;
            this.remainingNetBuffer = remainingNetBuffer;
            this.remainingAppBuffer = remainingAppBuffer;
        }
    }

    /**
     * Tries each port from startPort upwards and returns the first channel that binds, together
     * with its port. Example: startPort 29000 and portCount 500 give maxPort 29500, so up to 501
     * ports are tried, 29000 through 29500 inclusive. A portCount of 0 scans everything: maxPort
     * becomes 65535, and after 65535 fails the scan wraps to 1024 and runs up to startPort, so
     * startPort is tried twice. If nothing binds, a DFSException is thrown.
     */
    public static Pair<ServerSocketChannel,Integer> bindWithRetries(String host, int startPort, int portCount, int backlog) throws IOException {
        int maxPort = startPort + portCount;
        if (portCount == 0 || maxPort > MAX_PORT) {
            maxPort = MAX_PORT;
        }

        int portNum = startPort;
        while (portNum <= maxPort) {
            InetSocketAddress serverSocketAddr = new InetSocketAddress(host, portNum);
            // A fresh channel is opened for each attempt because a channel whose bind failed is
            // closed below and cannot be reused.
            ServerSocketChannel serverSocketChannel = ServerSocketChannel.open();
            try {
                serverSocketChannel.bind(serverSocketAddr, backlog);
                logger.info( String.format("Start receiver port on %d", portNum));
                return new Pair(serverSocketChannel, portNum);
            } catch (Throwable t) {
                logger.warn( String.format("Could not start receiver port on %d, reason=%s", portNum, t.getMessage()));
                serverSocketChannel.close();
                // If parameters indicate start from beginning, use last reserved port number as break point
                if(portCount==0 && portNum==MAX_PORT){
                    // Setting 1023 here and incrementing below makes 1024 the next port; lowering
                    // maxPort to startPort ends the second pass where the first one began.
                    portNum = LAST_RESERVED_PORT;
                    maxPort = startPort;
                }
                portNum++;
            }
        }
        // Reached only after portNum passes maxPort without a successful bind.
        throw new DFSException(logger,  String.format("Could not find available receiver port"));
    }

    /**
     * Asks a local process listening on dfsMasterPort for a port. It sends one text line made of
     * the reserve-port protocol constant, a comma and dfcId, then reads one line back and parses
     * it as the port. A negative answer, a missing line (readLine returns null and parseInt
     * throws), a failed connection or any other problem surfaces as a DFSException that wraps the
     * cause.
     */
    private static int reservePortFromDFM(int dfsMasterPort, String dfcId){
        try {
            Socket socketToReservePort = new Socket("127.0.0.1", dfsMasterPort);
            BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(socketToReservePort.getOutputStream()));
            String payload = String.format("%s,%s\n", DFSProtocolConstants.PROTO_DFS_RESERVE_PORT.toString(), dfcId);
            bw.write(payload);
            bw.flush();
            logger.info("Send reservePortFromDFM Request");
            BufferedReader br = new BufferedReader(new InputStreamReader(socketToReservePort.getInputStream()));
            String line = br.readLine();
            // The socket is closed before parsing, so a reply that fails to parse does not leave
            // it open.
            socketToReservePort.close();
            logger.info("Received reservePortFromDFM port:" + line);
            int port = Integer.parseInt(line);
            if (port < 0) {
                throw new DFSException(logger, String.format("Could not find available receiver port"));
            }
            return port;
        }
        catch (Throwable t) {
            throw new DFSException(logger, "Exception in finding available receiver port.", t);
        }
    }

    /**
     * Loops until a bind succeeds and asks for a new reservation on each round, so a port taken
     * between reservation and bind costs one more round trip. There is no attempt limit; the loop
     * ends only on success or when reservePortFromDFM throws. The bind uses the default backlog.
     */
    public static Pair<ServerSocketChannel,Integer> bindWithReservation(String host, int dfsMasterPort, String dfcId) throws IOException {
        while (true) {
            int portNum = reservePortFromDFM(dfsMasterPort, dfcId);

            InetSocketAddress serverSocketAddr = new InetSocketAddress(host, portNum);
            ServerSocketChannel serverSocketChannel = ServerSocketChannel.open();
            try {
                serverSocketChannel.bind(serverSocketAddr);
                logger.info( String.format("Start binded receiver port on %d", portNum));
                return new Pair(serverSocketChannel, portNum);
            } catch (Throwable t) {
                logger.warn( String.format("Could not start receiver port on %d, reason=%s", portNum, t.getMessage()));
                serverSocketChannel.close();
            }

        }
    }

    /**
     * Opens a TLS client connection for the SSLConfig exchange and then proves the shared secret
     * with authenticateDFC. The SSLContext gets no key managers, so the client offers no
     * certificate, and it gets a trust manager that accepts any server chain. Returns the channel
     * and engine on success. If the secret exchange fails, the connection is closed and null is
     * returned; connection and handshake errors propagate as exceptions.
     */
    public static Pair<SocketChannel,SSLEngine> connectWithAuthentication(String address, int port, String tlsProtocol) throws Exception{

        SocketChannel socketChannel = SocketChannel.open();
        // The channel stays non-blocking for its whole life; read, write and the handshake all
        // poll it.
        socketChannel.configureBlocking(false);
        socketChannel.connect(new InetSocketAddress(address, port));

        // On a non-blocking channel finishConnect returns false while the TCP connect is still in
        // progress, so this polls every 100 ms; a refused connection makes finishConnect throw
        // instead.
        while (!socketChannel.finishConnect()) {
            logger.debug(String.format("Try to finish connecting to address %s and port %d", address, port));
            Thread.sleep(100);
        }

        logger.info("socketChannel remote and local :: " +socketChannel.getRemoteAddress().toString() + "::" + socketChannel.getLocalAddress());

        logger.info(String.format("TLS enabled, requesting a secure connection using TLS protocol %s", tlsProtocol));

        SSLContext sslContext = SSLContext.getInstance(tlsProtocol);

        // The peer is verified by the shared secret exchange in authenticateDFC
        sslContext.init(null, trustAllCertificates(), new SecureRandom());
        // The host and port are hints the engine can use to reuse a session with the same peer.
        SSLEngine sslEngine = sslContext.createSSLEngine(address,port);
        sslEngine.setUseClientMode(true);

        // Starting the handhshake
        sslEngine.beginHandshake();

        // The handshake must finish before authenticateDFC, because the secret exchange itself
        // travels through write and read over this engine.
        handleHandShake(socketChannel, sslEngine);
        if ( ! authenticateDFC( socketChannel, sslEngine) ) {
            logger.error("Error authenticating DFC, disconnecting the connection");
            disconnect(socketChannel, sslEngine);
            return null;
        }

        logger.info("TLS Handshake was successful");
        logger.info(String.format("Sender connection accepted from ip: %s", socketChannel.getRemoteAddress().toString()));

        return new Pair(socketChannel, sslEngine);
    }

    /**
     * Client connection whose TLS use follows SSLConfig. When TLS is disabled it returns the plain
     * channel with a null engine, and every read and write given that null engine takes the
     * plaintext path. When TLS is enabled, the client presents the certificate from the DFW
     * keystore and checks the server against the DFW truststore.
     */
    public static Pair<SocketChannel,SSLEngine> connect(String address, int port) throws Exception{
        SocketChannel socketChannel = SocketChannel.open();
        socketChannel.configureBlocking(false);
        socketChannel.connect(new InetSocketAddress(address, port));
        while (!socketChannel.finishConnect()) {
            logger.debug( String.format("Try to finish connecting to address %s and port %d", address, port));
            Thread.sleep(100);
        }

        logger.info("socketChannel remote and local :: " +socketChannel.getRemoteAddress().toString() + "::" + socketChannel.getLocalAddress());
        // The labelled block lets the TLS-disabled case jump straight to the plain return below
        // without nesting all of the TLS setup in an else.
        end: {
            SSLConfig sslConfig = SSLConfig.getInstance();
            if(!sslConfig.isTlsEnabled()){
                break end;
            }

            logger.info(String.format("TLS enabled, requesting a secure connection using TLS protocol %s", sslConfig.getTlsProtocol()));
            logger.info(String.format("isOverrideDefaultCertificate %s --- isUseSparkSecurityConfigs %s  --- isUseNodeSpecificCertificates %s",
                    sslConfig.isOverrideDefaultCertificate(), sslConfig.isUseSparkSecurityConfigs(),sslConfig.isUseNodeSpecificCertificates()));

            SSLContext sslContext = SSLContext.getInstance(sslConfig.getTlsProtocol());

            try {
                sslContext.init(
                                getKeyManagers(sslConfig.getDFWKeystorePath(),
                                        sslConfig.getDFWKeystorePassword(),
                                        sslConfig.getDFWKeyPassword()),
                                getTrusManagers(sslConfig.getDFWTruststorePath(),
                                        sslConfig.getDFWTruststorePassword()),
                                new SecureRandom());
            } catch (Exception e) {
                // Only exceptions that are not DFSException get the extra hint about stores and
                // passwords; either way the original exception is rethrown unchanged.
                if (!(e instanceof DFSException)) {
                    logger.error("SSLContext Failed. Please check the provided keystore, truststore, and corresponding password.");
                }
                throw e;
            }

            SSLEngine sslEngine = sslContext.createSSLEngine(address,port);
            sslEngine.setUseClientMode(true);

            // Starting the handhshake
            sslEngine.beginHandshake();

            // No secret exchange follows on this path; the server is checked only by the
            // truststore during the handshake.
            handleHandShake(socketChannel, sslEngine);

            logger.info("TLS Handshake was successful");
            logger.info(String.format("Sender connection accepted from ip: %s", socketChannel.getRemoteAddress().toString()));

            return new Pair(socketChannel, sslEngine);
        }
        return new Pair(socketChannel, null);

    }

    /**
     * Closes a plain channel; a null channel is ignored.
     */
    public static void disconnect(SocketChannel socketChannel) throws Exception{
        if(socketChannel != null){
            socketChannel.close();
        }
    }
    /**
     * Marks the engine's outbound side closed and closes the channel; either argument may be null.
     * read and write call this when the peer closes or the stream ends.
     */
    public static void disconnect(SocketChannel socketChannel, SSLEngine sslEngine) throws Exception{

        if(sslEngine != null){
            sslEngine.closeOutbound();
        }
        if (socketChannel != null) {
            socketChannel.close();
        }
    }

    /**
     * Accepts inline: with no executor and no queue, the handshake runs on the calling thread and
     * the channel is registered with the selector directly.
     */
    public static void accept(SelectionKey selectionKey, Selector selector, Boolean authenticateDFWDFC) throws Exception{
        accept(selectionKey, selector, authenticateDFWDFC, null, null);
    }

    /**
     * Accepts one pending connection from the server channel behind selectionKey and leaves it
     * ready for OP_READ on selector. Without TLS it registers at once, with no attachment. With
     * TLS, authenticateDFWDFC chooses how the client is checked: true accepts any client chain
     * without requiring one and then runs the authenticateDFSWorker secret exchange, while false
     * requires a client certificate that chains to the DFC truststore. When executorService is
     * given, the handshake runs there and the channel and its ChannelAttachment go onto
     * acceptQueue for the selector thread to register.
     */
    public static void accept(SelectionKey selectionKey, Selector selector, Boolean authenticateDFWDFC, DFSExecutorService executorService, LinkedBlockingQueue acceptQueue) throws Exception{
        // Accept the connection
        SocketChannel socketChannel = ((ServerSocketChannel) selectionKey.channel()).accept();
        // The channel must be non-blocking before it can be registered with a selector; register
        // throws IllegalBlockingModeException otherwise.
        socketChannel.configureBlocking(false);

        end: {
            SSLConfig sslConfig = SSLConfig.getInstance();
            if(!sslConfig.isTlsEnabled()){
                // No attachment is set without TLS, and the read handlers treat that as a null
                // engine and plaintext.
                socketChannel.register(selector, SelectionKey.OP_READ);
                break end;
            }

            logger.info(String.format("TLS enabled, accepting a secure connection using TLS protocol %s", sslConfig.getTlsProtocol()));
            logger.info(String.format("isOverrideDefaultCertificate %s --- isUseSparkSecurityConfigs %s -- isUseNodeSpecificCertificates %s -- authenticateDFWDFC %s",
                    sslConfig.isOverrideDefaultCertificate(), sslConfig.isUseSparkSecurityConfigs(),sslConfig.isUseNodeSpecificCertificates(), authenticateDFWDFC));

            SSLContext sslContext = SSLContext.getInstance(sslConfig.getTlsProtocol());

            try {
                if (authenticateDFWDFC) {
                    sslContext.init(
                            getKeyManagers(sslConfig.getDFCKeystorePath(),
                                    sslConfig.getDFCKeystorePassword(),
                                    sslConfig.getDFCKeyPassword()),
                            trustAllCertificates(), new SecureRandom());

                } else {
                    sslContext.init(
                            getKeyManagers(sslConfig.getDFCKeystorePath(),
                                    sslConfig.getDFCKeystorePassword(),
                                    sslConfig.getDFCKeyPassword()),
                            getTrusManagers(sslConfig.getDFCTruststorePath(),
                                    sslConfig.getDFCTruststorePassword()),
                            new SecureRandom());
                }
            } catch (Exception e) {
                if (!(e instanceof DFSException)) {
                    logger.error("SSLContext Failed. Please check the provided keystore, truststore, and corresponding password.");
                }
                throw e;
            }

            // Initialize the sslEngine and set it to use the generated SSLContext
            SSLEngine sslEngine = sslContext.createSSLEngine();
            // In server mode the engine waits for the client's first handshake message.
            sslEngine.setUseClientMode(false);

            // When authenticateDFWDFC is true no client certificate is required; the client is
            // checked by authenticateDFSWorker after the handshake instead.
            if(!authenticateDFWDFC){
                sslEngine.setNeedClientAuth(true);
            }

            // Starting the handshake
            sslEngine.beginHandshake();
            if(executorService != null){
                // We are offloading the hand-shake socket operations to the executor service (thread poll).
                // Then we will register the successful handshake to the selector (the selector is a single threaded blocking function)
                executorService.submit(new DFCCallable() {
                    @Override
                    protected Object runInternal() throws Exception {

                        handleHandShake(socketChannel, sslEngine);
                        // The secret exchange runs only in the authenticateDFWDFC case; a mismatch
                        // closes the connection, and the thrown DFSException ends up in
                        // runOnFailure.
                        if (authenticateDFWDFC && !authenticateDFSWorker(socketChannel, sslEngine)) {
                            disconnect(socketChannel, sslEngine);
                            throw new DFSException("Error authenticating DFW, disconnecting the connection");
                        }

                        logger.info("TLS Handshake was successful");
                        logger.info(String.format("Sender connection accepted from ip: %s", socketChannel.getRemoteAddress().toString()));
                        // The attachment starts with no leftover buffers; read fills them in later
                        // on the selector thread.
                        ChannelAttachment attachment = new ChannelAttachment(sslEngine);
                        // Selector.register can block while another thread sits in select, so this
                        // pool thread queues the channel instead, and the selector loop registers
                        // it.
                        acceptQueue.put(new Pair(socketChannel, attachment));
                        return null;
                    }
                    // Logs the failure together with the peer address; handshake errors from
                    // runInternal arrive here too.
                    protected Object runOnFailure(Throwable t) throws Exception {
                        logger.error( String.format("Failed authenticate worker - %s",
                                socketChannel.getRemoteAddress().toString()), t);
                        return null;
                    }
                });
            }
            else {
                try {
                    // Handling the handshake
                    handleHandShake(socketChannel, sslEngine);
                    logger.info("TLS Handshake was successful");
                    logger.info(String.format("Sender connection accepted from ip: %s", socketChannel.getRemoteAddress().toString()));
                    ChannelAttachment attachment = new ChannelAttachment(sslEngine);
                    // The engine travels with the key as a ChannelAttachment, so later reads on
                    // this channel can find it.
                    socketChannel.register(selector, SelectionKey.OP_READ, attachment);
                }catch (Exception ex){
                    // The accepted socket is closed before the exception is rethrown, so a failed
                    // handshake does not leave it open.
                    socketChannel.close();
                    logger.error(String.format("TLS handshake failed from ip: %s with exception %s", socketChannel.getRemoteAddress().toString(), ex.getMessage()));
                    throw ex;
                }
            }
        }

    }

    /**
     * Loads a JKS keystore from storePath with storePassword, passes it to
     * DFSSecurityUtils.checkCertificateValidity, and builds key managers with the platform default
     * algorithm. A missing file makes the FileInputStream constructor throw before the try, so
     * there is nothing to close. Load errors are logged and rethrown after the stream is closed.
     */
    private static KeyManager[] getKeyManagers(String storePath, String storePassword, String keyPassword) throws Exception{

        KeyStore keyStore = KeyStore.getInstance("JKS");

        InputStream inputStreamStore  = new FileInputStream(storePath);
        try{
            keyStore.load(inputStreamStore , storePassword.toCharArray());
        } catch (Exception e){
            logger.error("Keystore failed.");
            throw e;
        } finally {
            if(inputStreamStore  != null){
                inputStreamStore .close();
            }
        }
        DFSSecurityUtils.checkCertificateValidity(keyStore);
        KeyManagerFactory keyManagerFactory =  KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        // keyPassword unlocks the private key entries and can differ from the store password used
        // for load.
        keyManagerFactory.init(keyStore, keyPassword.toCharArray());
        return keyManagerFactory.getKeyManagers();
    }

    /**
     * Follows the same loading steps as getKeyManagers, but feeds the store to a
     * TrustManagerFactory, so its certificates become the roots that peer chains are checked
     * against; no key password is involved.
     */
    private static TrustManager[] getTrusManagers(String storePath, String storePassword) throws Exception{

        KeyStore trustStore = KeyStore.getInstance("JKS");

        InputStream inputStreamStore  = new FileInputStream(storePath);
        try{
            trustStore.load(inputStreamStore , storePassword.toCharArray());
        }catch (Exception e){
            logger.error("Truststore failed.");
            throw e;
        }finally {
            if(inputStreamStore  != null){
                inputStreamStore .close();
            }
        }
        DFSSecurityUtils.checkCertificateValidity(trustStore);
        TrustManagerFactory tmFactory =  TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmFactory.init(trustStore);
        return tmFactory.getTrustManagers();
    }

    /**
     * Drives a handshake already started with beginHandshake until the engine reports FINISHED or
     * NOT_HANDSHAKING, performing whichever step the engine asks for. All four buffers are sized
     * to the session's packet buffer size and live for the whole handshake. peerNetData keeps
     * unconsumed encrypted bytes between doUnWrap calls, so a record split across several socket
     * reads is assembled before it is unwrapped. On a non-blocking channel a read that returns no
     * data yields underflow and the status stays NEED_UNWRAP, so the loop keeps polling until
     * bytes arrive.
     */
    private static void handleHandShake(SocketChannel socketChannel, SSLEngine sslEngine)throws Exception{

        int bufferSize = sslEngine.getSession().getPacketBufferSize();
        ByteBuffer appData = ByteBuffer.allocate(bufferSize);
        ByteBuffer netData = ByteBuffer.allocate(bufferSize);
        ByteBuffer peerAppData = ByteBuffer.allocate(bufferSize);
        ByteBuffer peerNetData = ByteBuffer.allocate(bufferSize);

        HandshakeStatus handshakeStatus = sslEngine.getHandshakeStatus();

        // Begin handhshake status checks
        while ((handshakeStatus != HandshakeStatus.NOT_HANDSHAKING)
                && (handshakeStatus != HandshakeStatus.FINISHED)) {


            switch (handshakeStatus) {

                case NEED_WRAP:

                    try {
                        handshakeStatus = doWrap(socketChannel, sslEngine, appData, netData);
                    }catch (Exception ex){
                        if(!sslEngine.isOutboundDone()){
                            sslEngine.closeOutbound();
                        }
                        if(!sslEngine.isInboundDone()){
                            sslEngine.closeInbound();
                        }
                        logger.error(ex.getMessage());
                        throw new IllegalStateException("Handshake failed during NEED_WRAP");
                    }

                    break;

                case NEED_UNWRAP:
                    try {
                        handshakeStatus = doUnWrap(socketChannel, sslEngine, peerAppData, peerNetData);
                    }catch (Exception ex){
                        if(!sslEngine.isOutboundDone()){
                            sslEngine.closeOutbound();
                        }
                        if(!sslEngine.isInboundDone()){
                            sslEngine.closeInbound();
                        }
                        logger.error(ex.getMessage());
                        throw new IllegalStateException("Handshake failed during NEED_UNWRAP");
                    }
                    break;

                case NEED_TASK: // Handle the blocking tasks
                    // A new single-thread executor is created on every visit to this case;
                    // shutdown lets submitted tasks run to completion but does not wait for them,
                    // so the status below is read right away.
                    ExecutorService executorService = Executors.newSingleThreadExecutor();
                    Runnable task;

                    // Run the delegate task and then responding acordingly to the status changes
                    while ((task = sslEngine.getDelegatedTask()) !=null){
                        executorService.execute(task);
                    }
                    executorService.shutdown();
                    handshakeStatus = sslEngine.getHandshakeStatus();
                    break;

                // The loop condition already excludes these two states, so these labels are never
                // reached inside the loop.
                case FINISHED:
                case NOT_HANDSHAKING:
                    break;

                default:

                    throw new IllegalStateException("Handshake failed with invalid status: " + handshakeStatus);

            } // end of switch statement

        } // end of while loop
    }

    /**
     * Runs one wrap of appData into netData, writes whatever the engine produced, and returns the
     * handshake status from that result. netData is cleared first, so each call starts with an
     * empty output buffer. The write loop repeats until every byte is out, because a non-blocking
     * write may send only part of the buffer, or nothing.
     */
    private static HandshakeStatus doWrap(SocketChannel socketChannel, SSLEngine sslEngine, ByteBuffer appData,  ByteBuffer netData) throws Exception{

        // Wrapping the app data into net data using SslEngine wrap
        netData.clear();
        SSLEngineResult sslEngineResult = sslEngine.wrap(appData, netData);

        switch (sslEngineResult.getStatus()){

            case OK:
                // SUCCESSFUL, we will write the netData to the channel
                netData.flip();
                while (netData.hasRemaining()){
                    socketChannel.write(netData);
                }
                break;

            case BUFFER_OVERFLOW:
                // Increase Network buffer size and generate new netData
                netData = reallocBuffer(netData, sslEngine.getSession().getPacketBufferSize());
                break;

            case BUFFER_UNDERFLOW:
                // This should not reach for wrap method
                throw new IllegalStateException("Buffer underflow during wrap");

            // The engine may still have produced a closing record when it reports CLOSED, so the
            // bytes are flushed the same way as for OK.
            case CLOSED:
                // Closing connection request received, send end of stream to peer
                netData.flip();
                while (netData.hasRemaining()) {
                    socketChannel.write(netData);
                }
                break;

            default:
                throw new IllegalStateException("Failed to wrap with status::  " + sslEngineResult.getStatus());

        }
        return sslEngineResult.getHandshakeStatus();
    }

    /**
     * Reads whatever is available into peerNetData, unwraps one record into peerAppData and
     * returns the resulting handshake status. Between calls peerNetData stays in write mode with
     * any unconsumed encrypted bytes packed at its start, so the next read appends after them; the
     * flip before unwrap and the compact after it keep that invariant. End of stream closes the
     * engine instead of throwing, unless both sides were already closed.
     */
    private static HandshakeStatus doUnWrap(SocketChannel socketChannel, SSLEngine sslEngine, ByteBuffer peerAppData, ByteBuffer peerNetData) throws Exception{

        // Try to read from the channel
        if(socketChannel.read(peerNetData) <0){
            // Connection has ended
            if(sslEngine.isInboundDone() && sslEngine.isOutboundDone()){
                throw new IllegalStateException("Handshake failed during unwrap");
            }
            // closeInbound throws SSLException when no close_notify arrived from the peer, which
            // is the usual case on an abrupt end of stream; the exception is logged and closing
            // continues.
            try{
                sslEngine.closeInbound();
            } catch ( SSLException ex){
                logger.error("Inbound engine close failed :: " + ex.getMessage());
            }
            sslEngine.closeOutbound();
            // The returned status lets handleHandShake choose the next step, for instance a wrap
            // if the engine still wants to send its closing record.
            return sslEngine.getHandshakeStatus();
        }

        // TCP data has been read into peerNetData and now perform UNWRAP
        // For that must set the peerNetData into read mode
        peerNetData.flip();

        SSLEngineResult sslEngineResult = sslEngine.unwrap(peerNetData, peerAppData);

        // Now compact the data in the peer buffer since some of it itsn't needed, i.e. used for HANDSHAKE
        // compact() discards bytes that have already been read and copies bytes that haven't been read to the beginning of the buffer and
        // set the limit to the capacity which allows more data to written into the buffer

        peerNetData.compact();

        switch (sslEngineResult.getStatus()){

            case OK:
                // Do nothing - continue
                break;

            case BUFFER_OVERFLOW:
                // Increase buffer size and loop for appData where we will unwrap again

                peerAppData = reallocBuffer(peerAppData, sslEngine.getSession().getApplicationBufferSize());
                logger.info("doUnWrap buffer overflow");
                break;

            case BUFFER_UNDERFLOW:
                // increase the peerNetInBuffer to read more data by adding more data to peerNetInBuffer
                peerNetData = handleBufferUnderflow(peerNetData, sslEngine.getSession().getPacketBufferSize());
                break;

            case CLOSED:
                // Closing the connection request received
                if(sslEngine.isOutboundDone()){ // if outbound is done, i.e. at least one 'close_notify' has been sent
                    // A CLOSED result while the outbound side is already done means both sides
                    // closed during the handshake, and that is treated as failure.
                    throw new IllegalStateException("Handshake failed during unwrap");
                }
                sslEngine.closeOutbound();
                return sslEngine.getHandshakeStatus();

            default:
                throw new IllegalStateException("Failed to unwrap with status::  " + sslEngineResult.getStatus());
        }
        return sslEngineResult.getHandshakeStatus();
    }

    /**
     * Sends every byte of appData from index 0 up to its limit, because the buffer is rewound
     * first whatever its position. Example: ByteBuffer.allocate(4).putInt(n) has position 4 and
     * limit 4, and after the rewind exactly those 4 bytes go out, so callers can pass a freshly
     * filled buffer without flipping it. With an engine the bytes are wrapped into as many records
     * as needed. The plain path rewinds again at the end, while the TLS path leaves the position
     * at the limit.
     */
    public static void write(SocketChannel socketChannel, SSLEngine sslEngine, ByteBuffer appData) throws Exception{

        if (sslEngine != null){
            appData.rewind();

            // Create a local ByteBuffer for receiving the wrapped bytes
            ByteBuffer netData = ByteBuffer.allocate(sslEngine.getSession().getPacketBufferSize());
            SSLEngineResult sslEngineResult;

            // Each wrap consumes at most one record's worth of appData, so large payloads take
            // several passes.
            while (appData.hasRemaining()) {
                netData.clear();
                sslEngineResult = sslEngine.wrap(appData, netData);
                switch (sslEngineResult.getStatus()) {
                    case OK:
                        // SUCCESSFUL, we will write the netData to the channel
                        netData.flip();
                        // On a non-blocking channel write may send fewer bytes than remain, or
                        // none, so this spins until the record has been fully written.
                        while (netData.hasRemaining()) {
                            socketChannel.write(netData);
                        }
                        break;

                    // The larger buffer replaces netData for the next pass; a wrap that overflows
                    // consumes no input, so the same bytes are wrapped again.
                    case BUFFER_OVERFLOW:
                        // Increase Network buffer size and generate new netData
                        netData = reallocBuffer(netData, sslEngine.getSession().getPacketBufferSize());

                        break;

                    case BUFFER_UNDERFLOW:
                        // This condition could occur if the SslEngine's configuration has been modified during session
                        throw new SSLException("Buffer underflow occured during write");

                    // Once the engine is closed nothing more can be sent; the connection is torn
                    // down, and any remaining appData is dropped without an error.
                    case CLOSED:
                        // Closing the connection request received
                        disconnect(socketChannel, sslEngine);
                        // next statement gets out of the loop
                        return;

                    default:
                        throw new IllegalStateException("Write failed with invalid status: " + sslEngineResult.getStatus());

                } // end of switch block

            } // end of while loop
        }
        else {

            // plain buffer write
            appData.rewind();
            // Plain writes can also be partial, hence the loop.
            while (appData.remaining() > 0) {
                socketChannel.write(appData);
            }

            appData.rewind();
        }

    }

    /**
     * Returns a new, empty buffer and never copies content. It uses the requested capacity when
     * that is larger than the current one, and otherwise doubles the current capacity. Example: a
     * current capacity of 4096 with 4096 requested gives 8192; a current capacity of 1000 with
     * 4096 requested gives 4096.
     */
    private static ByteBuffer reallocBuffer(ByteBuffer byteBuffer, int capacity){

        if(capacity > byteBuffer.capacity()){

            byteBuffer =  ByteBuffer.allocate(capacity);
        }
        else{
            byteBuffer = ByteBuffer.allocate(2 * byteBuffer.capacity() );
        }
        return byteBuffer;
    }

    /**
     * Keeps the buffer when its limit already reaches capacity. Otherwise it copies the bytes
     * between position and limit into a new buffer of that capacity and returns it in write mode,
     * positioned after the copied bytes. Example: limit 1000 and capacity 4096 give a 4096-byte
     * buffer holding those bytes, with room for more after them.
     */
    private static ByteBuffer handleBufferUnderflow(ByteBuffer byteBuffer, int capacity){

        if(capacity <= byteBuffer.limit()){
            return byteBuffer;
        }

        ByteBuffer newBuffer = ByteBuffer.allocate(capacity);
        newBuffer.put(byteBuffer);
        return newBuffer;

    }

    /**
     * Fills appData from its position to its limit, decrypting when sslEngine is set, and returns
     * the encrypted and decrypted bytes left over for the next call. peerNetData and peerAppData
     * are the leftovers from the previous call on the same channel, in read mode, or null. The
     * first stage drains peerAppData, the second unwraps peerNetData, and only then is the socket
     * read. Returns null after disconnecting when the stream ends, the engine closes, or no bytes
     * arrive before the timeout; callers must treat null as a closed connection.
     */
    public static Pair<ByteBuffer,ByteBuffer> read(SocketChannel socketChannel, SSLEngine sslEngine, ByteBuffer appData, ByteBuffer peerNetData, ByteBuffer peerAppData) throws Exception{

        long startTime = System.currentTimeMillis();
        // The timeout counts from the last read that brought in bytes, not from the start of the
        // call, because startTime is reset on every productive read.
        long timeout = 20000; // time in millisecond.

        if(sslEngine != null) {
            // Create a local ByteBuffer for receiving the wrapped bytes
            SSLEngineResult sslEngineResult;
            // Stage one: decrypted bytes kept from the previous call belong at the start of this
            // message, so they are copied first. Example: 10 bytes left and a 4-byte appData copy
            // 4 bytes and advance peerAppData's position by 4, leaving 6 for the next call. The
            // array-based copy assumes a heap buffer with array offset 0, which
            // ByteBuffer.allocate gives.
            if(peerAppData != null && peerAppData.hasRemaining()){
                // copy all the remainder of unwrapped content to the application data ByteBuffer.
                int copyBytes =  Math.min(appData.remaining(), peerAppData.remaining());
                appData.put(peerAppData.array(),peerAppData.position(),  copyBytes);
                peerAppData.position(peerAppData.position() + copyBytes); //increase the position the 'copyBytes' to read again from peerAppData
            }
            // Stage two: encrypted bytes already read from the socket are unwrapped before the
            // socket is touched again.
            if (peerNetData != null && peerNetData.hasRemaining()){
                while (appData.remaining() > 0) {
                    // Clearing loses nothing here: the loop runs only while appData has room,
                    // which means every byte previously in peerAppData has already been copied
                    // out.
                    peerAppData.clear();
                    sslEngineResult = null;
                    try {
                        sslEngineResult = sslEngine.unwrap(peerNetData, peerAppData);
                    } catch (SSLException ssex){
                        ssex.printStackTrace();
                        logger.error("-----------------Exception occurred:: " + ssex.getMessage());
                        ByteBuffer b = ByteBuffer.allocate(peerNetData.capacity()*2);
                        int bytesRead = socketChannel.read(b);
                        logger.debug("Bytesread in exception :: " + bytesRead );
                        while(bytesRead <=0){
                            bytesRead = socketChannel.read(b);
                            logger.debug("Bytesread in exception :: " + bytesRead );
                        }
                        // The new buffer holds peerNetData's remaining bytes followed by the newly
                        // read ones; the extra 100 bytes leave room beyond both inputs.
                        ByteBuffer nb = ByteBuffer.allocate(peerNetData.capacity() + b.capacity() + 100);
                        nb.put(peerNetData);
                        b.flip();
                        nb.put(b);
                        peerNetData = nb;
                        peerNetData.flip();
                        continue ;
                    }
                    switch (sslEngineResult.getStatus()) {
                        case OK:
                            // Flipping switches peerAppData to read mode; position(copyBytes) then
                            // marks how much was handed out, so any excess reaches the next call
                            // through the returned pair.
                            peerAppData.flip();
                            int copyBytes =  Math.min(appData.remaining(), peerAppData.remaining());
                            appData.put(peerAppData.array(),0,  copyBytes);
                            peerAppData.position(copyBytes); //increase the position to read again from peerAppData
                            break;

                        case BUFFER_OVERFLOW:
                            // Increase the application buffer size
                            peerAppData = reallocBuffer(peerAppData, peerAppData.capacity()*2);
                            logger.info("Buffer overflow");
                            break;

                        case BUFFER_UNDERFLOW:
                            // Not enough data to unwrap, append more bytes from the socket to peerNetData
                            ByteBuffer b1 = ByteBuffer.allocate(peerNetData.capacity());
                            int bytesRead = socketChannel.read(b1);
                            ByteBuffer nb = ByteBuffer.allocate(peerNetData.remaining() + b1.position() + 10);
                            nb.put(peerNetData);
                            b1.flip();
                            nb.put(b1);
                            peerNetData = nb;
                            peerNetData.flip();
                            if (bytesRead > 0) {
                                // We still has data in socket to be read, so try again after reading
                                startTime = System.currentTimeMillis();
                            }

                            // if there is no more data is coming from the socket, then close the connection.
                            if (bytesRead < 0) {
                                logger.debug("Read:: End of stream closing connection");
                                disconnect(socketChannel, sslEngine);
                                return null;
                            }
                            break;

                        case CLOSED:
                            // Closing the connection request received
                            logger.info("Close connection");
                            disconnect(socketChannel, sslEngine);
                            return null;

                        default:
                            throw new IllegalStateException("Read failed with invalid status: " + sslEngineResult.getStatus());

                    } // end of switch block
                    // timeout check
                    long elapsedTime = System.currentTimeMillis() - startTime;
                    // After more than the timeout without new bytes, stage two stops and execution
                    // moves on to stage three, which reads fresh from the socket.
                    if (elapsedTime > timeout) {
                        break ;
                    }
                } // end of while loop
            }
            // Stage three: each pass allocates fresh buffers sized by the session, and the buffers
            // returned at the end are those of the last pass.
            while (appData.remaining() > 0) {
                peerAppData = ByteBuffer.allocate(sslEngine.getSession().getApplicationBufferSize());

                peerNetData = ByteBuffer.allocate(sslEngine.getSession().getPacketBufferSize());
                sslEngineResult = null;

                // On a non-blocking channel this may return 0; that pass then does nothing but the
                // timeout check, so the loop polls the socket until data arrives, the stream ends
                // or the timeout passes.
                int bytesRead = socketChannel.read(peerNetData);

                peerNetData.flip();

                if (bytesRead > 0) {
                    // Same unwrap handling as in stage two, applied to the bytes just read.
                    while (appData.remaining() > 0) {
                        peerAppData.clear();
                        sslEngineResult = null;
                        try {
                            sslEngineResult = sslEngine.unwrap(peerNetData, peerAppData);
                        } catch (SSLException sslex) {
                            sslex.printStackTrace();
                            logger.error("Exception occurred:: " + sslex.getMessage());
                            ByteBuffer b = ByteBuffer.allocate(peerNetData.capacity() * 2);
                            bytesRead = socketChannel.read(b);
                            logger.debug("Bytesread in exception :: " + bytesRead);
                            while (bytesRead <= 0) {
                                bytesRead = socketChannel.read(b);
                                logger.debug("Bytesread in exception :: " + bytesRead);
                            }
                            ByteBuffer nb = ByteBuffer.allocate(peerNetData.capacity() + b.capacity() + 100);
                            nb.put(peerNetData);
                            b.flip();
                            nb.put(b);
                            peerNetData = nb;
                            peerNetData.flip();
                            continue;
                        }
                        switch (sslEngineResult.getStatus()) {
                            case OK:
                                peerAppData.flip();
                                int copyBytes =  Math.min(appData.remaining(), peerAppData.remaining());
                                appData.put(peerAppData.array(),0,  copyBytes);
                                peerAppData.position(copyBytes); //increase the position the 'copyBytes' to read again from peerAppData
                                break;

                            case BUFFER_OVERFLOW:
                                // Increase the application buffer size
                                peerAppData = reallocBuffer(peerAppData, peerAppData.capacity()*2);
                                logger.debug("Buffer overflow:: ");
                                break;

                            case BUFFER_UNDERFLOW:
                                // Not enough data to unwrap, append more bytes from the socket to peerNetData
                                ByteBuffer b1 = ByteBuffer.allocate(peerNetData.capacity());
                                bytesRead = socketChannel.read(b1);
                                ByteBuffer nb = ByteBuffer.allocate(peerNetData.remaining() + b1.position() + 10);
                                nb.put(peerNetData);
                                b1.flip();
                                nb.put(b1);
                                peerNetData = nb;
                                peerNetData.flip();
                                if (bytesRead > 0) {
                                    // We still has data in socket to be read, so try again after reading
                                    startTime = System.currentTimeMillis();
                                }

                                // if there is no more data is coming from the socket, then close the connection.
                                if (bytesRead < 0) {
                                    logger.debug("Read:: End of stream closing connection");
                                    disconnect(socketChannel, sslEngine);
                                    return null;
                                }
                                break;

                            case CLOSED:
                                // Closing the connection request received
                                logger.info("Close connection");
                                disconnect(socketChannel, sslEngine);
                                return null;

                            default:
                                throw new IllegalStateException("Read failed with invalid status: " + sslEngineResult.getStatus());

                        } // end of switch block

                    } // inner while ends here

                    if (bytesRead > 0) {
                        // We still has data in socket to be read, so try again after reading
                        startTime = System.currentTimeMillis();
                    }

                } else if (bytesRead < 0) {
                    logger.debug("End of stream"); // Problem at the peer
                    // closeInbound throws when the stream ended without a close_notify from the
                    // peer; the warning records that, and the disconnect still happens.
                    try {
                        sslEngine.closeInbound();
                    } catch (Exception e){
                        logger.warn("This engine was forced to close inbound, without having received the proper SSL/TLS close notification message from the peer, due to end of stream.");
                    }
                    disconnect(socketChannel, sslEngine);
                    return null;
                }

                // timeout check to add this to avoid infinite loop in case of missing data
                long elapsedTime = System.currentTimeMillis() - startTime;
                if (elapsedTime > timeout) {
                    logger.debug("Read:: timed out before the full message arrived, closing connection");
                    disconnect(socketChannel, sslEngine);
                    return null;
                }

            } // end of main while loop
            // Callers read the message with absolute gets such as getInt(0), and the rewind also
            // makes relative reads start at the front.
            appData.rewind();
        }
        else {
            // Plaintext: reads straight into appData from index 0 until it is full; end of stream
            // closes the channel and returns null.
            appData.rewind();
            while(appData.remaining() > 0){
                int bytesRead = socketChannel.read(appData);
                if(bytesRead < 0){
                    disconnect(socketChannel);
                    return null;
                }
            }
            appData.rewind();
        }
        // The returned leftovers must be passed into the next read on this channel; in plaintext
        // mode they are just the arguments as given.
        return new Pair(peerNetData, peerAppData);
    }

    /**
     * Builds a single trust manager whose check methods return without throwing, so the TLS layer
     * accepts any certificate chain from the peer; it lists no accepted issuers. It is used by
     * connectWithAuthentication and by accept when authenticateDFWDFC is set, where the
     * shared-secret exchange checks the peer.
     */
    public static TrustManager[] trustAllCertificates() {
        return new TrustManager[]{new X509TrustManager() {
            public java.security.cert.X509Certificate[] getAcceptedIssuers() {
                return null;
            }
            public void checkClientTrusted(X509Certificate[] certs, String authType) {
            }
            public void checkServerTrusted(X509Certificate[] certs, String authType) {
            }
        }};
    }

    /**
     * Looks up key in spark-defaults.conf under the directory named by the SPARK_HOME environment
     * variable, parsed with java.util.Properties, which accepts whitespace as the key-value
     * separator. Returns null when the key is absent or the file cannot be read. With SPARK_HOME
     * unset, the path begins with the text null and the open fails. I/O errors are printed, not
     * thrown.
     */
    public static String getConf(String key) {
        String sparkConfFile = System.getenv("SPARK_HOME") + File.separator + "conf" + File.separator + "spark-defaults.conf";
        Properties prop = new Properties();
        InputStream confFile = null;
        String value = null;

        try {
            confFile = new FileInputStream(sparkConfFile);
            // load a properties file
            prop.load(confFile);
            // get the property value
            value = prop.getProperty(key);

        } catch (IOException ex) {
            ex.printStackTrace();
        } finally {
            if (confFile != null) {
                try {
                    confFile.close();
                } catch (IOException e) {
                    logger.error("Exception while closing the file:: " + e.getMessage());
                }
            }
        }

        return value;
    }

    /**
     * Accepting side of the secret exchange. It reads a 4-byte length and a Base64 payload and
     * requires the decoded payload to equal the SHA-256 digest of the shared secret. On a match it
     * answers with a 4-byte length and the Base64 SHA-256 digest of the secret concatenated with
     * itself, which authenticateDFC checks. Returns false on a size mismatch, a digest mismatch or
     * end of stream, and true after the reply is written.
     */
    public static boolean authenticateDFSWorker(SocketChannel socketChannel, SSLEngine sslEngine) throws Exception {

        // The secret comes from Spark's security manager first, then from
        // spark.authenticate.secret in spark-defaults.conf, and finally from a fixed default when
        // both are empty; the connecting side must resolve to the same value.
        String secret = SparkEnv.get().securityManager().getSecretKey();
        if(secret == null) {
            secret = getConf("spark.authenticate.secret");

            if (secret==null || secret.isEmpty()) {
                // Log a big warning...
                logger.warn("Default secret key is being used, change it immediately and enable spark authentication");
                secret = "changeme";
            }
        }

        // Waiting read on socket for getting the payload size
        ByteBuffer intBuff = ByteBuffer.allocate(4);
        ByteBuffer remainingNetBuffer = null;
        ByteBuffer remainingAppBuffer = null;

        logger.info("Starting to read on the socket:: " + socketChannel.getRemoteAddress().toString() + ":: " + socketChannel.getLocalAddress().toString());
        Pair<ByteBuffer,ByteBuffer> remainingBuffers;
        // The first read starts with no leftovers; what it returns is passed into the second read,
        // so payload bytes that arrived together with the length are not lost.
        if((remainingBuffers =
                NIOTls.read(socketChannel, sslEngine, intBuff, remainingNetBuffer, remainingAppBuffer)) == null) {
            logger.error(String.format("authenticateDFSWorker:: end of stream reached before finishing the authentication" ));
            return false;
        }
        // The absolute getInt(0) reads the 4-byte big-endian length regardless of the buffer's
        // position.
        int payloadSize = intBuff.getInt(0);
        // The expected size is computed rather than written as a constant: a SHA-256 digest, even
        // of no input, is 32 bytes, and its Base64 form is 44 bytes, the length every Base64
        // SHA-256 digest has. Checking it first also keeps an arbitrary length from sizing the
        // allocation below.
        if (payloadSize != Base64.getEncoder().encode(MessageDigest.getInstance("SHA-256").digest()).length) {
            logger.error("authenticateDFSWorker: failed authentication, unexpected payload size");
            return false;
        }
        ByteBuffer payloadBuff = ByteBuffer.allocate(payloadSize);
        intBuff.clear();

        remainingNetBuffer = remainingBuffers.first();
        remainingAppBuffer = remainingBuffers.second();
        if((remainingBuffers =
                NIOTls.read(socketChannel, sslEngine, payloadBuff, remainingNetBuffer, remainingAppBuffer)) == null) {
            logger.error( String.format("authenticateDFSWorker:: end of stream reached before finishing the authentication, remote client address: %s",
                    socketChannel.getRemoteAddress().toString()));
            return false;
        }

        // The received Base64 text is decoded back to raw digest bytes and then turned into a
        // String the same way as the local digest below, so the two can be compared with equals.
        String hashedSecretFromDFW = new String(Base64.getDecoder().decode(payloadBuff.array()));

        MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
        messageDigest.update(secret.getBytes());
        String hashedSecret = new String(messageDigest.digest());

        if(!hashedSecret.equals(hashedSecretFromDFW)){
            logger.error("authenticateDFSWorker: failed authentication, shared secret is not the same ");
            return false;
        }
        else {
            String newSecret = secret + secret;
            // digest() above reset the MessageDigest, so this update starts a new hash over the
            // doubled secret alone.
            messageDigest.update(newSecret.getBytes());
            String newHashedSecret = new String(Base64.getEncoder().encode(messageDigest.digest()));
            // The reply framing mirrors the request, a 4-byte length and then the Base64 text;
            // write rewinds the size buffer, so no flip is needed.
            ByteBuffer sizeBuffer = ByteBuffer.allocate(4).putInt(newHashedSecret.getBytes().length);
            NIOTls.write(socketChannel, sslEngine, sizeBuffer);
            ByteBuffer finalPayloadBuffer = ByteBuffer.wrap(newHashedSecret.getBytes());
            NIOTls.write(socketChannel, sslEngine, finalPayloadBuffer);
            logger.info(String.format("authenticateDFW:: success - %s",
                    socketChannel.getRemoteAddress().toString()));
        }

        return true;
    }


    /**
     * Connecting side of the secret exchange, run right after the TLS handshake. It sends a 4-byte
     * length and the Base64 SHA-256 digest of the shared secret, then reads a length and a Base64
     * payload. It returns true only when the decoded payload equals the SHA-256 digest of the
     * secret concatenated with itself, which is the answer authenticateDFSWorker sends. The secret
     * is resolved the same way as in authenticateDFSWorker.
     */
    public static boolean authenticateDFC(SocketChannel socketChannel, SSLEngine sslEngine) throws Exception {

        String secret = SparkEnv.get().securityManager().getSecretKey();
        if(secret == null) {
            secret = getConf("spark.authenticate.secret");

            if (secret==null || secret.isEmpty()) {
                // Log a big warning...
                logger.warn("Default secret key is being used, change it immediately and enable spark authentication");
                secret = "changeme";
            }
        }
        MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");

        // Preparing the payload to send to the DFC
        messageDigest.update(secret.getBytes());
        // A SHA-256 digest is 32 bytes and its Base64 text is 44 bytes, so the size sent first is
        // 44, which authenticateDFSWorker's size check accepts.
        String hashedString = new String(Base64.getEncoder().encode(messageDigest.digest()));

        ByteBuffer sendBuf = ByteBuffer.wrap(hashedString.getBytes());

        //sending the payload size
        ByteBuffer sizeBuffer = ByteBuffer.allocate(4).putInt(hashedString.getBytes().length);
        NIOTls.write(socketChannel, sslEngine, sizeBuffer);

        // Sending the actual payload
        NIOTls.write(socketChannel, sslEngine, sendBuf);

        logger.debug("Waiting for response from DFC");

        // Waiting read on socket for getting the payload size
        ByteBuffer intBuff = ByteBuffer.allocate(4);
        ByteBuffer remainingNetBuffer = null;
        ByteBuffer remainingAppBuffer = null;
        Pair<ByteBuffer,ByteBuffer> remainingBuffers;
        if((remainingBuffers =
                NIOTls.read(socketChannel, sslEngine, intBuff, remainingNetBuffer, remainingAppBuffer)) == null) {
            logger.error(String.format("authenticateDFC:: end of stream reached before finishing the authentication" ));
            return false;
        }
        int payloadSize = intBuff.getInt(0);
        ByteBuffer payloadBuff = ByteBuffer.allocate(payloadSize);
        intBuff.clear();

        remainingNetBuffer = remainingBuffers.first();
        remainingAppBuffer = remainingBuffers.second();
        if((remainingBuffers =
                NIOTls.read(socketChannel, sslEngine, payloadBuff, remainingNetBuffer, remainingAppBuffer)) == null) {
            logger.error( String.format("authenticateDFC:: end of stream reached before finishing the authentication, remote client address: %s",
                    socketChannel.getRemoteAddress().toString()));
        }

        String hashedSecretReceived = new String(Base64.getDecoder().decode(payloadBuff.array()));

        // The earlier digest() call reset messageDigest, so this hashes only the doubled secret,
        // matching the reply that authenticateDFSWorker computes.
        secret = secret + secret;
        messageDigest.update(secret.getBytes());
        String hashedString1 = new String(messageDigest.digest());

        if(hashedString1.equals(hashedSecretReceived)){
            logger.info("authenticateDFC:: success");
            return true;
        }else {
            return false;
        }
    }

    /**
     * Fetches the SSL configuration from the provider server at host and keyStoreProviderPort and
     * hands the decoded text to SSLConfig.getInstance. It connects with connectWithAuthentication
     * and sends the request as a 4-byte length plus the nine bytes of the text SSLConfig. It then
     * reads a 4-byte length and that many bytes of Base64 text, which is decoded before use.
     * Exceptions during the exchange become a DFSException.
     */
    public static void createSSLConfigInfo(int keyStoreProviderPort, String host, String tlsProtocol, HashMap<String, Integer> params) {

        String sslConfigFromDFC = null;
        Pair<SocketChannel, SSLEngine> pairSoc = null;
        SSLEngine sslEngine = null;
        SocketChannel clientChannel = null;
        logger.debug("createSSLConfigInfo trying to connect to host:: "+ host + " :: " + keyStoreProviderPort);

        // Number of connection attempts; each failed attempt waits 10 ms before the next one.
        int dfwToDfcAuthRetryTimes = params.get("DFW_TO_DFC_AUTH_RETRY_TIMES");
        logger.debug(String.format("DFW to DFC Authentication retry time set to %d", dfwToDfcAuthRetryTimes));

        try {
            // An attempt that throws is retried, while one that returns, even with null after a
            // failed secret check, ends the loop. If pairSoc is still null afterwards, the
            // dereference below throws, and the outer catch turns that into a DFSException.
            for ( int i = 0;  i < dfwToDfcAuthRetryTimes; i ++ ) {
                try {
                    pairSoc = NIOTls.connectWithAuthentication(host, keyStoreProviderPort, tlsProtocol);
                } catch (Exception e) {
                    logger.error(String.format("%s - Connection failed. Will retry %d times. Failed Reason: %s", Thread.currentThread().getName(), dfwToDfcAuthRetryTimes - 1 - i, e.getMessage()), e);
                    Thread.sleep(10);
                    continue;
                }
                break;
            }
            clientChannel = pairSoc.first();
            sslEngine = pairSoc.second();

            ByteBuffer intbuff = ByteBuffer.allocate(4);
            byte[] payload;
            int payloadSize;
            ByteBuffer payloadBuff;

            // Write SSLConfig to key provider
            payload = "SSLConfig".getBytes();
            payloadSize = payload.length;
            // intbuff is left at position 4; write rewinds it, and the clear below resets it
            // before it is reused for the reply length.
            intbuff.putInt(payloadSize);
            payloadBuff = ByteBuffer.wrap(payload);
            // The length goes out as its own write, then the payload; the server reads them with
            // two reads in the same order.
            NIOTls.write(clientChannel, sslEngine, intbuff);
            NIOTls.write(clientChannel, sslEngine, payloadBuff);
            intbuff.clear();
            logger.debug(String.format("createSSLConfigInfo:: waiting to read after Payload size=%d", payloadSize));


            // No leftovers exist yet, so null is passed; the returned pair carries any payload
            // bytes that arrived together with the length.
            Pair<ByteBuffer,ByteBuffer> remainingBuffers =
                    NIOTls.read(clientChannel, sslEngine, intbuff, null, null);
            if (remainingBuffers == null) {
                logger.error("writePayload:: read failed to get the ack");
            }
            // getInt(0) reads from index 0 whatever position read left.
            payloadSize = intbuff.getInt(0);
            logger.debug(String.format("createSSLConfigInfo:: writePayload:: Received after write payload:: %d", payloadSize));
            intbuff.clear();

            logger.info(String.format("createSSLConfigInfo:: Transferred payload size=%d", payloadSize));

            payloadBuff = ByteBuffer.allocate(payloadSize);

            logger.debug("createSSLConfigInfo:: Search results received payload size=" + payloadSize);

            if ((remainingBuffers =
                    read(clientChannel, sslEngine, payloadBuff, remainingBuffers.first(), remainingBuffers.second())) == null) {
                logger.error(String.format("End of stream reached, remote client address: %s",
                        clientChannel.getRemoteAddress().toString()));
            }
            // The payload is Base64 text; decoding it gives the configuration string passed to
            // SSLConfig.getInstance below.
            sslConfigFromDFC = new String(Base64.getDecoder().decode(payloadBuff.array()));
            disconnect(clientChannel, sslEngine);
        } catch (Exception ioe){
            logger.error( String.format("Could not connect to SSLConfig Info provider"),  ioe);
            throw new DFSException("Could not connect to SSLConfig Info provider");
        }

        if (sslConfigFromDFC != null ) {
            SSLConfig.getInstance(sslConfigFromDFC);
        }
    }
    /**
     * Starts the server that answers SSLConfig requests and returns its port right away, while
     * serving continues on executorService. It binds to the first free port from 29000 to 29500
     * and runs a selector loop. New connections go through accept with the secret exchange
     * enabled, come back via acceptQueue and are registered for reads. Each readable channel gets
     * one framed request read and answered with Base64 JSON from SSLConfig. When an error ends the
     * loop, the server socket is closed, the error is reported through searchResultsInfo and
     * dfc.informMasterDfcShutdown is called.
     */
    public static int  startSSLConfigInfoProviderServer(String sid, String host, DFSExecutorService executorService, DFSSearchCoordinator dfc, SearchResultInfoUtils searchResultsInfo, int backlogSize) throws IOException{

        Selector selector = Selector.open();

        logger.info(String.format("SSLConfig info server socket backlog size set to %d", backlogSize));
        // A portCount of 500 makes the range 29000 to 29500 inclusive.
        Pair<ServerSocketChannel,Integer> socPort =  bindWithRetries(host, 29000, 500, backlogSize);
        ServerSocketChannel serverSocketChannel = socPort.first();
        int port =  socPort.second();
        // Non-blocking mode is required before a channel can be registered with a selector.
        serverSocketChannel.configureBlocking(false);
        // Now register the serverSocketChannel and interested operations to the selector
        // ValidOps returns the operation set for this channel which is 16 (Accept) in our case.
        int ops = serverSocketChannel.validOps();
        serverSocketChannel.register(selector, ops, null);
        logger.debug(String.format("SSLConfigInfoProviderThread started key store provider on port: %s:%d for search %s", host, port, sid));

        // Carries channels whose handshake finished on a pool thread back to this selector loop,
        // the only place they are registered.
        LinkedBlockingQueue<Pair<SocketChannel, ChannelAttachment>> acceptQueue = new LinkedBlockingQueue<>();

        // Serve SSLConfig requests using the selector
        executorService.submit( new DFCCallable() {

            @Override
            protected Object runInternal() throws Exception {

                SocketChannel clientSocketChannel;
                SelectionKey clientKey;

                try {

                    while (true) {
                        // Queued channels are registered before select, because register from
                        // another thread would wait on a selector blocked in select; only this
                        // loop takes from the queue, so take never blocks once size is non-zero.
                        if (acceptQueue.size() != 0) {
                            Pair<SocketChannel, ChannelAttachment> pair = acceptQueue.take();
                            SocketChannel socketChannel = pair.first();
                            // The attachment from the handshake rides on the key and gives the
                            // read branch below its engine.
                            socketChannel.register(selector, SelectionKey.OP_READ, pair.second());
                            continue;
                        }
                        // Wait up to one second for channels that are ready
                        int ready = selector.select(1000);
                        if (ready <= 0) {
                            continue;
                        }

                        Set<SelectionKey> clientKeys = selector.selectedKeys();
                        Iterator<SelectionKey> clientKeysIter = clientKeys.iterator();
                        while (clientKeysIter.hasNext()) {

                            clientKey = clientKeysIter.next();
                            // The key must be removed from the selected set; the selector does not
                            // clear it, and the key would otherwise be reported again.
                            clientKeysIter.remove();

                            // ignore if the key is not valid to accept, connect, write, read
                            if(!clientKey.isValid()){
                                logger.error(String.format("Ignoring channel key since it is not valid: %s", clientKey.toString()));
                                continue;
                            }

                            if (clientKey.isAcceptable()) {
                                // Passing true selects the secret-exchange mode, so the client
                                // need not present a certificate.
                                NIOTls.accept(clientKey, selector, true, executorService, acceptQueue);
                                continue;
                            }

                            // A worker channel able to read the message
                            if (clientKey.isReadable()) {
                                clientSocketChannel = (SocketChannel) clientKey.channel();
                                logger.info(String.format("SSLConfigInfoProviderThread ****** sender connection accepted from ip: %s %s",
                                        clientSocketChannel.getRemoteAddress().toString(), clientSocketChannel.getLocalAddress().toString()));

                                // A null attachment means the channel was registered without TLS,
                                // and read then takes its plaintext path.
                                ChannelAttachment attachment = (ChannelAttachment) clientKey.attachment();
                                SSLEngine sslEngine = null;
                                if (attachment != null) {
                                    sslEngine = attachment.sslEngine;
                                }

                                byte[] payload;
                                int payloadSize;
                                //Waiting read on socket for getting the Payload size
                                ByteBuffer intbuff = ByteBuffer.allocate(4);

                                ByteBuffer remainingNetBuffer = null;
                                ByteBuffer remainingAppBuffer = null;

                                if (attachment != null) {
                                    remainingNetBuffer = attachment.remainingNetBuffer;
                                    remainingAppBuffer = attachment.remainingAppBuffer;
                                }
                                logger.debug("SSLConfigInfoProviderThread:: about to read");


                                Pair<ByteBuffer, ByteBuffer> remainingBuffers;
                                // When read returns null it has already closed the channel, which
                                // cancels its key, so the loop just moves on.
                                if ((remainingBuffers = NIOTls.read(clientSocketChannel, sslEngine, intbuff, remainingNetBuffer, remainingAppBuffer)) == null) {
                                    logger.info(String.format("End of stream reached for sid: %s", sid));
                                    continue;
                                }

                                // Leftover bytes are stored back in the attachment, so the next
                                // read on this channel, within this request or on a later selector
                                // wakeup, starts with them.
                                if (sslEngine != null) {
                                    if (attachment != null) {
                                        if (remainingBuffers != null) {
                                            attachment.remainingNetBuffer = remainingBuffers.first();
                                            attachment.remainingAppBuffer = remainingBuffers.second();
                                        } else {    //cleaning for the next iteration
                                            attachment.remainingNetBuffer.clear();
                                            attachment.remainingAppBuffer.clear();
                                            attachment.remainingNetBuffer = null;
                                            attachment.remainingAppBuffer = null;
                                        }
                                    }
                                }

                                // The request body is read only to consume it from the stream; its
                                // content does not affect the reply.
                                payloadSize = intbuff.getInt(0);
                                intbuff.clear();

                                // Allocate payloadBuff with the payloadSize
                                ByteBuffer payloadBuff = ByteBuffer.allocate(payloadSize);
                                logger.debug("SSLConfigInfoProviderThread:: Search results received payload size=" + payloadSize);

                                if (attachment != null) {
                                    remainingNetBuffer = attachment.remainingNetBuffer;
                                    remainingAppBuffer = attachment.remainingAppBuffer;
                                }
                                if ((remainingBuffers = NIOTls.read(clientSocketChannel, sslEngine, payloadBuff, remainingNetBuffer, remainingAppBuffer)) == null) {
                                    logger.error(String.format("End of stream reached, sid: %s, remote client address: %s", sid,
                                            clientSocketChannel.socket().getRemoteSocketAddress()));
                                    continue;
                                }

                                if (sslEngine != null) {
                                    if (attachment != null) {
                                        if (remainingBuffers != null) {
                                            attachment.remainingNetBuffer = remainingBuffers.first();
                                            attachment.remainingAppBuffer = remainingBuffers.second();
                                        } else {    //cleaning for the next iteration
                                            attachment.remainingNetBuffer.clear();
                                            attachment.remainingAppBuffer.clear();
                                            attachment.remainingNetBuffer = null;
                                            attachment.remainingAppBuffer = null;
                                        }
                                    }
                                }

                                // The reply is built from SSLConfig's getToDFW JSON with a to_dfw
                                // flag added; getJSONObject throws if the server or dfs_security
                                // objects are missing, and that error ends the loop.
                                JSONObject toDFWJson = new JSONObject(SSLConfig.getInstance().getToDFW());
                                toDFWJson.put("to_dfw","true");
                                JSONObject dfsSecurityToDFW = toDFWJson.getJSONObject("server").getJSONObject("dfs_security");
                                SSLConfig sslConfig = SSLConfig.getInstance();
                                // Only when none of the three certificate options is set, a
                                // generated keystore password is added to dfs_security, once for
                                // each reply.
                                if(!sslConfig.isOverrideDefaultCertificate() &&  !sslConfig.isUseSparkSecurityConfigs() && !sslConfig.isUseNodeSpecificCertificates()) {
                                    dfsSecurityToDFW.put("default_dfw_keystore_password", DFSSecurityUtils.generateKeyStorePasswd());
                                }
                                // The JSON is Base64-encoded, and the length sent first counts the
                                // encoded bytes.
                                String sslConfigToDFW = new String(Base64.getEncoder().encode(toDFWJson.toString().getBytes()));
                                payload = sslConfigToDFW.getBytes();

                                // Send the payload size followed by the payload
                                intbuff.putInt(payload.length);
                                NIOTls.write(clientSocketChannel, sslEngine, intbuff);
                                intbuff.clear();

                                ByteBuffer payLoadBuffer = ByteBuffer.wrap(payload);
                                NIOTls.write(clientSocketChannel, sslEngine, payLoadBuffer);
                            }
                        }
                    }
                }catch (Throwable t) {
                    logger.error( String.format("This error is fatal, this error should not occur under any circumstances other than dfc shutdown: %s", t));
                    throw t;
                }finally {
                    // The server socket is closed on any exit from the loop, normal or
                    // exceptional.
                    serverSocketChannel.close();
                    logger.error(String.format("Closing keyStoreInfoProviderThread server socket %s", sid));

                }
            }

            @Override
            protected Object runOnFailure(Throwable t) throws Exception {
                // Causes that are not DFSException are wrapped, so sendAckError always receives a
                // DFSException that carries the original message.
                if ( !(t instanceof DFSException) ) {
                    t = new DFSException( String.format("Error caused while starting SSLConfig info provider server , error cause=%s", t.getMessage()));
                }
                searchResultsInfo.sendAckError(Thread.currentThread(), t);
                dfc.informMasterDfcShutdown();
                return t;
            }

        });

        // Returned before the loop has served anything; the port is already bound, so clients can
        // connect and wait in the backlog.
        return port;
    }


    /**
     * Accepts a connection like accept, but with the DFW keystore and truststore, and always
     * requires a client certificate. Without TLS it registers the channel for reads at once. With
     * TLS the handshake always runs on executorService, and the channel reaches the selector
     * through acceptQueue, the same hand-off that accept uses.
     */
    public static void rdinAccept(SelectionKey selectionKey, Selector selector, ExecutorService executorService, LinkedBlockingQueue acceptQueue) throws Exception{
        // Accept the connection
        SocketChannel socketChannel = ((ServerSocketChannel) selectionKey.channel()).accept();
        socketChannel.configureBlocking(false);

        SSLConfig sslConfig = SSLConfig.getInstance();
        if(!sslConfig.isTlsEnabled()){
            socketChannel.register(selector, SelectionKey.OP_READ);
        } else {
            logger.info("Requesting a secure rdin-rdout connection");
            SSLContext sslContext = SSLContext.getInstance(sslConfig.getTlsProtocol());
            try {
                sslContext.init(
                        getKeyManagers(sslConfig.getDFWKeystorePath(),
                                sslConfig.getDFWKeystorePassword(),
                                sslConfig.getDFWKeyPassword()),
                        getTrusManagers(sslConfig.getDFWTruststorePath(),
                                sslConfig.getDFWTruststorePassword()),
                        new SecureRandom());
            } catch (Exception e) {
                if (!(e instanceof DFSException)) {
                    logger.error("SSLContext Failed. Please check the provided keystore, truststore, and corresponding password.");
                }
                throw e;
            }
            SSLEngine sslEngine = sslContext.createSSLEngine();
            sslEngine.setUseClientMode(false);

            sslEngine.setNeedClientAuth(true);

            // Starting the handshake
            sslEngine.beginHandshake();

            // We are offloading the hand-shake socket operations to the executor service (thread poll).
            // Then we will register the successful handshake to the selector (the selector is a single threaded blocking function)
            executorService.submit(new DFCRunnable(true) {

                @Override
                protected void runInternal() throws Exception {
                    try{
                        handleHandShake(socketChannel, sslEngine);
                        // An extra check on the client's leaf certificate, the first in the peer
                        // chain: it passes if that exact certificate is in the DFW keystore, and
                        // otherwise its common and alternative names must pass
                        // checkX509CommonAlternativeNames. A leaf that is not an X509Certificate
                        // skips the check.
                        if (sslConfig.isVerifySearchPeerToDFWClientCertificate()) {
                            logger.info("Check certificate common name and alternative name");
                            SSLSession sslSession = sslEngine.getSession();
                            Certificate[] certificates = sslSession.getPeerCertificates();
                            if (certificates[0] instanceof X509Certificate) {
                                if (DFSSecurityUtils.isCertificateInKeyStore(sslConfig.getDFWKeystorePath(),
                                        sslConfig.getDFWKeystorePassword(),
                                        (X509Certificate) certificates[0])) {
                                    logger.info("Rdin accept certificate validation was successful");
                                } else if (!DFSSecurityUtils.checkX509CommonAlternativeNames((X509Certificate) certificates[0], SSLConfig.getInstance())) {
                                    logger.error("Common and Alternative name check failed");
                                    disconnect(socketChannel, sslEngine);
                                    throw new DFSException("Rdout to DFW TLS certificate common name and alternative check failed");
                                }
                            }
                        }
                        logger.info(String.format("Rdin accept Handshake was successful - Sender connection accepted from ip: %s", socketChannel.getRemoteAddress().toString()));
                        ChannelAttachment attachment = new ChannelAttachment(sslEngine);
                        acceptQueue.put(new Pair(socketChannel, attachment));
                    }catch (Exception ex){
                        socketChannel.close();
                        logger.error("rdinAccept Failed handshake:: " + ex.getMessage());
                        throw ex;
                    }
                }
            });
        }
    }

    /**
     * Calls connect up to retryCount times, waiting 10 ms after each failure, and returns the
     * first result. Returns null when every attempt throws or retryCount is zero or less, so
     * callers must check for null.
     */
    public static  Pair<SocketChannel,SSLEngine> connectWithRetry(String address, int port, int retryCount) throws Exception{

        Pair<SocketChannel,SSLEngine> pairSoc = null;
        for(int i =0;  i < retryCount; i++)
        {
            try{
                pairSoc = connect(address, port);
            } catch (Exception ex){
                logger.debug(String.format("Could not connect. Reason: %s", ex.getMessage()));
                Thread.sleep(10);
                continue;
            }
            break;
        }
        return pairSoc;
    }
}
