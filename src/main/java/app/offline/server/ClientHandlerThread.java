/*
 * Serves one accepted HTTP connection on its own thread, passing each request to the shared
 * HttpService until the connection closes, the thread is interrupted, or an I/O or protocol error
 * ends the loop.
 */
package app.offline.server;

import org.apache.http.HttpException;
import org.apache.http.impl.DefaultHttpServerConnection;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpService;

import java.io.IOException;

/**
 * 处理一个客户端连接, 直到连接关闭或线程被中断
 */
public class ClientHandlerThread extends Thread {

    public HttpService httpService;
    public DefaultHttpServerConnection connection;

    public ClientHandlerThread(HttpService httpService, DefaultHttpServerConnection connection) {
        this.httpService = httpService;
        this.connection = connection;
    }

    @Override
    public void run() {
        try {
            while (!Thread.interrupted() && connection.isOpen()) {
                // Each request gets a new BasicHttpContext, so attributes set while serving one
                // request do not carry into the next one on a keep-alive connection.
                httpService.handleRequest(connection, new BasicHttpContext());
            }
        } catch (IOException | HttpException ignored) {
            // the client has gone or sent a bad request
        } finally {
            try {
                // This sits in finally so the connection is released on every exit path,
                // interruption included; a failing shutdown is ignored.
                connection.shutdown();
            } catch (IOException ignored) {
            }
        }
    }
}
