/*
 * Runs an HTTP server bound to loopback on a port the OS chooses, and publishes that port through
 * Peer5Config. Each accepted socket goes to a SocketRequestHandler on a six-thread pool, and all
 * handlers share one Peer5Loader. The accept loop runs until the thread is interrupted, then
 * closes the server socket and shuts the pool down.
 */
package com.soltetia.sdk;

import android.annotation.SuppressLint;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class HttpServer extends Thread {
    private final Peer5Loader loader;
    private final int poolSize = 6;
    /**
     * The scheduled pool is only used through submit, so it works as a fixed pool of six workers;
     * any extra connections wait in its queue.
     */
    private final ExecutorService executor = Executors.newScheduledThreadPool(poolSize);


    HttpServer(Peer5Loader loader) {
        this.loader = loader;
    }

    @Override
    @SuppressLint("NewApi")
    public final void run() {
        ErrorReporter.logDebug("HttpServer Start");
        try {
            // Port 0 asks the OS for a free port, and 50 is the backlog of pending connections.
            // Binding to the loopback address accepts connections from this device only.
            ServerSocket serverSock = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());

            ErrorReporter.logInfo("Server thread listening on port " + serverSock.getLocalPort());
            Peer5Config.setServerPort(serverSock.getLocalPort());


            while(!this.isInterrupted()) {

                try {
                    Socket socket = serverSock.accept();
                    // A client that sends nothing for 20 seconds makes the handler's reads fail
                    // instead of holding a worker forever.
                    socket.setSoTimeout(20000);


                    executor.submit(new SocketRequestHandler(socket, loader));

                }
                catch (Exception err) {
                    ErrorReporter.reportException(err);

                    if(serverSock.isClosed()) {
                        this.run();
                    }
                }
            }
            if(this.isInterrupted()) {
                ErrorReporter.logWarning("Interrupted HttpServer");
            }
            serverSock.close();
            executor.shutdown();
        }
        catch (Exception e) {
            ErrorReporter.logInfo("In exception handler of run on the http server");
            ErrorReporter.reportException(e);
        }
    }

}
