package im.common.rest;

import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

/**
 * A request's URL, seen from the handler that took it.
 */
public class RestUrl
{
    private final URI _uri;
    private final String _prefix;

    RestUrl(URI uri, String prefix)
    {
        _uri = uri;
        _prefix = prefix;
    }

    /**
     * The path after the handler's prefix, without a leading slash
     */
    public String filename()
    {
        String path = _uri.getPath().substring(_prefix.length());
        return path.startsWith("/") ? path.substring(1) : path;
    }

    /**
     * The query parameter as a number, or the default when it is absent
     */
    public int optionalInt(String name, int defaultValue)
    {
        String query = _uri.getRawQuery();
        if (query != null)
        {
            for (String pair : query.split("&"))
            {
                String[] parts = pair.split("=", 2);
                if (parts.length == 2 && URLDecoder.decode(parts[0], StandardCharsets.UTF_8).equals(name))
                {
                    return Integer.parseInt(URLDecoder.decode(parts[1], StandardCharsets.UTF_8));
                }
            }
        }
        return defaultValue;
    }

    @Override
    public String toString()
    {
        return _uri.toString();
    }
}
