/*
 * Manual demo of FileTailer. It writes an HTML file into a temporary directory, serves that
 * directory at /x on port 4000 and prints the file's URL. A pool thread then appends a timestamped
 * paragraph every 600 ms, so the growing file can be watched in a browser. Once standard input
 * delivers data, the shared flag stops the appending loop and the server and directory are closed.
 */
package im.apps.cycles.ui;

import im.common.ProgramError;
import im.common.Result;
import im.common.ThreadPool;
import im.common.Threads;
import im.common.applications.Application;
import im.common.io.Filename;
import im.common.rest.RestServer;
import im.common.testing.TemporaryDirectory;
import im.common.time.Clock;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

public class FileTailerTestApp extends Application
{

    public static void main(String[] args)
    {
        start(new FileTailerTestApp(),args);
    }

    @Override
    public Result execute()
    {
        // Shared between the main thread and the appending thread; the loop checks it before every
        // append.
        final AtomicBoolean finished = new AtomicBoolean(false);

        try(TemporaryDirectory directory = TemporaryDirectory.create())
        {
            Filename theFile = directory.path().slash("baba");
            theFile.write("<h1>hi there</h1><p>wow, this is the infinitely expanding file</p>\n");

            try(RestServer server = RestServer.onPort(4000))
            {
                server.add("/x",FileTailer.expose(directory.path()));

                System.out.println(server.url("/x/baba"));

                // keep appending to the file until a key is pressed
                ThreadPool.run(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        while(!finished.get())
                        {
                            theFile.append("<p>the time is now "+Clock.now().toStringSortable()+"</p>");
                            Threads.sleep(600);
                        }
                    }
                });

                // Blocks until at least one byte arrives on standard input; in a terminal that
                // usually means until Enter is pressed.
                System.in.read();
                finished.set(true);
            }
            catch(IOException e)
            {
                throw ProgramError.insteadOf(e);
            }

        }

        return Result.success();
    }
}
