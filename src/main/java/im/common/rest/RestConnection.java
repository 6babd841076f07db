/*
 * Wraps one HTTP exchange given to a handler, together with the prefix the handler was registered
 * under, so the URL can be read relative to it. Each answer goes through the private send, which
 * sets the content type, sends the headers with the length and writes the body, then returns the
 * shared sent marker.
 */
package im.common.rest;

import im.common.ProgramError;
import im.common.Result;
import im.common.io.Filename;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;

/**
 * One request and its answer.
 */
public class RestConnection
{
    private final HttpExchange _exchange;
    private final String _prefix;

    RestConnection(HttpExchange exchange, String prefix)
    {
        _exchange = exchange;
        _prefix = prefix;
    }

    public RestUrl url()
    {
        return new RestUrl(_exchange.getRequestURI(), _prefix);
    }

    /**
     * Sends the file's bytes from the offset start to its end
     */
    public RestResult sendFile(Filename file, int start)
    {
        byte[] bytes;
        try (RandomAccessFile in = new RandomAccessFile(file.path(), "r"))
        {
            // Clamps start into 0 to length: a negative start sends the whole file, and one past
            // the end sends an empty body. For a 100-byte file with start 40, bytes 40 to 99 are
            // sent, 60 in all.
            long from = Math.min(Math.max(start, 0), in.length());
            // The remaining length must fit in an int to size the array.
            bytes = new byte[(int) (in.length() - from)];
            in.seek(from);
            in.readFully(bytes);
        }
        catch (IOException e)
        {
            throw ProgramError.insteadOf(e);
        }
        return send(200, "text/html; charset=utf-8", bytes);
    }

    public RestResult fileNotFound()
    {
        return send(404, "text/plain; charset=utf-8", "Not found: " + url());
    }

    /**
     * Success is 200, a failure 500, with the result as the text
     */
    public RestResult sendResult(Result result)
    {
        return send(result.wasSuccessful() ? 200 : 500, "text/plain; charset=utf-8", result.toString());
    }

    public RestResult send(int status, String contentType, String text)
    {
        return send(status, contentType, text.getBytes(StandardCharsets.UTF_8));
    }

    private RestResult send(int status, String contentType, byte[] bytes)
    {
        try
        {
            _exchange.getResponseHeaders().set("Content-Type", contentType);
            // For HttpExchange a length of -1 means no body and 0 means a body of unknown length,
            // so an empty body has to be sent as -1.
            _exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
            // Closing the response body stream completes the response.
            try (OutputStream out = _exchange.getResponseBody())
            {
                out.write(bytes);
            }
            return RestResult.sent;
        }
        catch (IOException e)
        {
            throw ProgramError.insteadOf(e);
        }
    }
}
