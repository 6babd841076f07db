/*
 * Serves files from one fixed directory over REST, starting at a given offset, so a client can
 * poll a growing file and fetch only what was added. Each request's filename is checked by
 * isWithinDirectory before it is joined to the directory, and the optional start query parameter
 * (default 0) is passed on to sendFile. Testing builds a temporary directory and a RestServer with
 * the tailer mounted at /fred, and Tests check whole, partial and end-of-file reads.
 */
package im.apps.cycles.ui;

import im.common.Disposable;
import im.common.io.Filename;
import im.common.io.Web;
import im.common.rest.RestConnection;
import im.common.rest.RestHandler;
import im.common.rest.RestResult;
import im.common.rest.RestServer;
import im.common.rest.RestUrl;
import im.common.testing.TemporaryDirectory;
import im.common.testing.TestBase;

import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.Test;

public class FileTailer implements RestHandler {
    public static class Testing
    {
        public static class TestEnvironment implements Disposable
        {
            public final TemporaryDirectory directory;
            public final RestServer server;

            public TestEnvironment(TemporaryDirectory directory, RestServer server)
            {
                this.directory = directory;
                this.server = server;
            }

            @Override
            public void close()
            {
                server.close();
                directory.close();
            }
        }

        public static TestEnvironment createWith(String... files)
        {
            TemporaryDirectory directory = TemporaryDirectory.createWith(files);
            RestServer server = RestServer.Testing.create();
            server.add("/fred",new FileTailer(directory.path()));
            return new TestEnvironment(directory,server);
        }
    }

    public static class Tests extends TestBase
    {

        @Test
        public void testSimpleFile()
        {
            try(Testing.TestEnvironment server = Testing.createWith("blah","small stinking bananas"))
            {
                String result = Web.readUrlSync(server.server.url("fred/blah"));
                assertEquals("small stinking bananas",result);
            }

        }

        @Test
        public void testpartialFile()
        {
            try(Testing.TestEnvironment server = Testing.createWith("blah","small stinking bananas"))
            {
                // In "small stinking bananas", start=6 skips "small " (six characters) and leaves
                // "stinking bananas".
                String result = Web.readUrlSync(server.server.url("fred/blah?start=6"));
                assertEquals("stinking bananas",result);
            }
        }


        @Test
        public void testsendingEndOfFile()
        {
            try(Testing.TestEnvironment server = Testing.createWith("blah","small stinking bananas"))
            {
                // The content is 22 characters long, so start=22 is exactly the end and yields an
                // empty body rather than an error.
                String result = Web.readUrlSync(server.server.url("fred/blah?start=22"));
                assertEquals("",result);
            }
        }




    }

    public static RestHandler expose(Filename path)
    {
        return new FileTailer(path);
    }

    private final Filename _dir;

    private FileTailer(Filename dir)
    {
        _dir = dir;
    }

    @Override
    public RestResult handle(RestConnection connection)
    {

        final RestUrl url = connection.url();

        final String filename = url.filename();
        final int startPosition = url.optionalInt("start",0);

        // Names that could reach outside _dir get the same not-found answer as a missing file, and
        // this happens before any path is built.
        if (!isWithinDirectory(filename))
        {
            return connection.fileNotFound();
        }

        Filename file = _dir.slash(filename);
        // Directories and missing names both fail isFile and get fileNotFound.
        if (file.isFile())
        {
            return connection.sendFile(file,startPosition);
        }
        return connection.fileNotFound();
    }

    private static boolean isWithinDirectory(String filename)
    {
        try
        {
            // normalize folds away "." and inner ".." steps. For example, "a/../b" becomes "b" and
            // is accepted, while "a/../../x" becomes "../x", whose first element is "..", so
            // startsWith("..") rejects it. Rooted or absolute names are rejected too.
            final Path relative = Paths.get(filename).normalize();
            return !relative.isAbsolute() && relative.getRoot() == null && !relative.startsWith("..");
        }
        catch(InvalidPathException e)
        {
            return false;
        }
    }
}
