/*
 * Reads index.html from the class path next to this class once, when the handler is created, and
 * then answers each request from that one string. Only the root and index.html get the page; every
 * other filename gets a not found answer.
 */
package im.apps.cycles.ui;

import im.common.ProgramError;
import im.common.rest.RestConnection;
import im.common.rest.RestHandler;
import im.common.rest.RestResult;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Serves the main page, index.html beside this class, at the root.
 */
public class ClientFileProvider implements RestHandler
{
    private final String _page;

    public static ClientFileProvider create()
    {
        // The resource is looked up relative to this class's package and read completely as UTF-8.
        // An IOException becomes a ProgramError.
        try (InputStream in = ClientFileProvider.class.getResourceAsStream("index.html"))
        {
            return new ClientFileProvider(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        catch (IOException e)
        {
            throw ProgramError.insteadOf(e);
        }
    }

    private ClientFileProvider(String page)
    {
        _page = page;
    }

    @Override
    public RestResult handle(RestConnection connection)
    {
        String name = connection.url().filename();
        // Both "/" (empty filename) and "/index.html" serve the page. "/app.js", for example,
        // falls through to not found.
        if (name.isEmpty() || name.equals("index.html"))
        {
            return connection.send(200, "text/html; charset=utf-8", _page);
        }
        return connection.fileNotFound();
    }
}
