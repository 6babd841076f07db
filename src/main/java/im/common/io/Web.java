package im.common.io;

import im.common.ProgramError;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public final class Web
{
    /**
     * The body of the page at the url; throws when it can't be read
     */
    public static String readUrlSync(URL url)
    {
        try (InputStream in = url.openStream())
        {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        catch (IOException e)
        {
            throw ProgramError.insteadOf(e);
        }
    }

    private Web()
    {
    }
}
