/*
 * Starts an HTTP server as soon as it is built, serving requests on a cached pool of daemon
 * threads. add registers a handler for a path prefix; each request is wrapped in a RestConnection,
 * and a runtime exception from the handler is logged and answered with status 500. close stops the
 * server, then the pool. Testing picks a free port.
 */
package im.common.rest;

import im.common.Disposable;
import im.common.Log;
import im.common.ProgramError;
import im.common.io.Sockets;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * An HTTP server whose paths are answered by handlers, each under its own prefix.
 */
public class RestServer implements Disposable
{
    public static class Testing
    {
        public static RestServer create()
        {
            // The port is found free first and only bound later, in the constructor.
            return onPort(Sockets.freePort());
        }
    }

    private final HttpServer _server;
    private final ExecutorService _executor;

    public static RestServer onPort(int port)
    {
        return new RestServer(port);
    }

    private RestServer(int port)
    {
        try
        {
            // A backlog of 0 leaves the queue length to the system's default.
            _server = HttpServer.create(new InetSocketAddress(port), 0);
        }
        catch (IOException e)
        {
            throw ProgramError.insteadOf(e);
        }
        _executor = Executors.newCachedThreadPool(runnable ->
        {
            Thread thread = new Thread(runnable, "rest server");
            // Daemon threads don't keep the JVM running once the other threads end.
            thread.setDaemon(true);
            return thread;
        });
        _server.setExecutor(_executor);
        _server.start();
    }

    /**
     * The handler answers every path under the prefix that no longer prefix claims
     */
    public void add(final String prefix, final RestHandler handler)
    {
        // The prefix is passed on so that RestUrl can strip it from the request path.
        _server.createContext(prefix, exchange ->
        {
            RestConnection connection = new RestConnection(exchange, prefix);
            try
            {
                handler.handle(connection);
            }
            catch (RuntimeException e)
            {
                Log.error(e, "Failed to answer " + exchange.getRequestURI());
                // The exception's text becomes the body of the 500 answer.
                connection.send(500, "text/plain; charset=utf-8", String.valueOf(e));
            }
            finally
            {
                // In finally, so the exchange ends whether the handler answered, threw or returned
                // without sending.
                exchange.close();
            }
        });
    }

    /**
     * The URL of the path on this server; a leading slash may be left out
     */
    public URL url(String path)
    {
        try
        {
            String slash = path.startsWith("/") ? "" : "/";
            return new URL("http://localhost:" + _server.getAddress().getPort() + slash + path);
        }
        catch (MalformedURLException e)
        {
            throw ProgramError.insteadOf(e);
        }
    }

    @Override
    public void close()
    {
        // Waits at most one second for exchanges in progress, then the pool's threads are
        // interrupted.
        _server.stop(1);
        _executor.shutdownNow();
    }
}
