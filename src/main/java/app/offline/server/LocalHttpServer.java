/*
 * Runs an HTTP server on localhost port 8800 in its own thread and hands each accepted connection
 * to a new daemon ClientHandlerThread. The constructor builds a handler registry from one
 * pattern/handler pair. run binds the socket, builds an HttpService with response interceptors and
 * connection parameters, then accepts in a loop until running is cleared or the thread is
 * interrupted. shutdown clears running, interrupts the recorded worker threads and closes the
 * socket, so a blocked accept throws and run exits through its catch and finally.
 */
package app.offline.server;

import android.util.Log;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;

import org.apache.http.impl.DefaultConnectionReuseStrategy;
import org.apache.http.impl.DefaultHttpResponseFactory;
import org.apache.http.impl.DefaultHttpServerConnection;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpProcessor;
import org.apache.http.protocol.HttpRequestHandler;
import org.apache.http.protocol.HttpRequestHandlerRegistry;
import org.apache.http.protocol.HttpService;
import org.apache.http.protocol.ResponseConnControl;
import org.apache.http.protocol.ResponseContent;
import org.apache.http.protocol.ResponseDate;
import org.apache.http.protocol.ResponseServer;

/**
 * 本地http server线程
 */
public class LocalHttpServer extends Thread {

    /**
     * Set to true only after binding and service setup succeed in run, and cleared by shutdown or
     * by an IOException; start and run both return early while it is true.
     */
    public volatile boolean running;
    /**
     * While set, the loop repeats without calling accept, so no new connections are taken; already
     * running client threads go on.
     */
    public volatile boolean paused;
    public ServerSocket serverSocket;
    public HttpRequestHandlerRegistry handlerRegistry;
    /**
     * Gets one entry per accepted connection from run, which shutdown interrupts and clears;
     * entries are not removed when a client thread ends.
     */
    public ArrayList<Thread> workerThreads = new ArrayList<Thread>();

    public LocalHttpServer(HandlerEntry entry) {
        super();
        handlerRegistry = new HttpRequestHandlerRegistry();
        // The registry holds only this one pattern, so a request URI it does not match resolves to
        // no handler here.
        handlerRegistry.register(HandlerEntry.getPattern(entry), HandlerEntry.getHandler(entry));
    }

    /**
     * Pairs a URI pattern with its handler; the static getters read the fields directly, so a null
     * entry throws NullPointerException in the constructor.
     */
    public static class HandlerEntry {

        public String pattern;
        public HttpRequestHandler handler;

        static public String getPattern(HandlerEntry entry) {
            return entry.pattern;
        }

        static public HttpRequestHandler getHandler(HandlerEntry entry) {
            return entry.handler;
        }
    }

    /**
     * Ends the accept loop and the client threads, and closes the socket.
     */
    public void shutdown() {
        // Cleared before the socket is closed so that the loop condition fails once accept throws
        // or returns.
        running = false;
        try {
            for (Thread thread : workerThreads) {
                thread.interrupt();
            }
            workerThreads.clear();
            // Closing the socket makes a thread blocked in accept throw a SocketException, which
            // the catch in run turns into running = false.
            serverSocket.close();
        } catch (Exception ignored) {
        }
    }

    @Override
    public synchronized void start() {
        // Returns without starting a second time when the loop is already marked running.
        if (running) return;
        super.start();
    }

    @Override
    public void run() {
        if (running) return;
        serverSocket = null;
        try {
            serverSocket = new ServerSocket();
            // Set before bind so the port can be bound again while an earlier socket on it is
            // still in TIME_WAIT.
            serverSocket.setReuseAddress(true);
            serverSocket.bind(new InetSocketAddress(InetAddress.getByName("localhost"), 8800));
            // These interceptors add the Date, Server, content-length or chunking, and Connection
            // headers to each response.
            BasicHttpProcessor httpproc = new BasicHttpProcessor();
            httpproc.addInterceptor(new ResponseDate());
            httpproc.addInterceptor(new ResponseServer());
            httpproc.addInterceptor(new ResponseContent());
            httpproc.addInterceptor(new ResponseConnControl());
            HttpService httpService = new HttpService(httpproc,
                    new DefaultConnectionReuseStrategy(),
                    new DefaultHttpResponseFactory());
            HttpParams params = new BasicHttpParams();

            // 15000 ms gives a 15-second read timeout and 8 * 1024 gives 8192-byte buffers;
            // "Android Server/" + 1.1 becomes "Android Server/1.1".
            params.setIntParameter(CoreConnectionPNames.SO_TIMEOUT, 15000).setIntParameter(CoreConnectionPNames.SOCKET_BUFFER_SIZE, 8 * 1024).setBooleanParameter(CoreConnectionPNames.STALE_CONNECTION_CHECK, false).setBooleanParameter(CoreConnectionPNames.TCP_NODELAY, true).setParameter(CoreProtocolPNames.ORIGIN_SERVER, "Android Server/" + 1.1);

            httpService.setParams(params);
            httpService.setHandlerResolver(handlerRegistry);
            // Marked running only now, after bind and setup have succeeded.
            running = true;
            while (running && !Thread.interrupted()) {
                if (paused) {
                    continue;
                }
                Socket socket = serverSocket.accept();
                DefaultHttpServerConnection con = new DefaultHttpServerConnection();
                // Binding with the same params gives every connection the 15-second timeout and
                // the TCP_NODELAY setting.
                con.bind(socket, params);
                Thread t = new ClientHandlerThread(httpService, con);
                // Daemon threads do not keep the process's VM alive after the other threads end.
                t.setDaemon(true);
                t.start();
                workerThreads.add(t);
            }
        } catch (IOException e) {
            // Any IOException from bind or accept ends the loop, including the one caused by
            // shutdown closing the socket.
            running = false;
        } finally {
            try {
                // Still null if the ServerSocket constructor threw.
                if (null != serverSocket) {
                    serverSocket.close();
                    Log.d(null, "mServerSocket close");
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
