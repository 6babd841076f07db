/*
 * Runs the web front end for the cycles application. The constructor builds a RestServer on the
 * given port and mounts four handlers: client pages at "/", job and project updates at "/update",
 * job log files under "/log" and a stop endpoint at "/stopServer". Everything served comes from
 * the controller, project list and job list passed in, which the server reaches only through those
 * handlers. Closing the server releases the port; Testing and Tests start one on a free port and
 * read its pages over HTTP.
 */
package im.apps.cycles.ui;

import im.apps.cycles.business.CyclesController;
import im.apps.cycles.data.JobsList;
import im.apps.cycles.data.ProjectList;
import im.common.Disposable;
import im.common.Ensure;
import im.common.Result;
import im.common.io.Sockets;
import im.common.io.Web;
import im.common.rest.RestConnection;
import im.common.rest.RestHandler;
import im.common.rest.RestResult;
import im.common.rest.RestServer;
import im.common.testing.TestBase;

import java.net.URL;

import javax.annotation.Nullable;

import org.junit.Test;

public class CyclesServer implements Disposable
{
    public static class Config
    {
        @Nullable
        String name;
        @Nullable
        Integer port;
    }

    public static class Testing
    {
        public static CyclesServer create()
        {
            // Sockets.freePort supplies the port, so test servers need no fixed port; the name
            // given here is the one testUpdate expects to find in the /update JSON.
            return start(Sockets.freePort(), "testing server", Ensure.notNull(CyclesController.Testing.create()), Ensure.notNull(ProjectList.Testing.create()), Ensure.notNull(JobsList.Testing.create()));
        }
    }

    public static class Tests extends TestBase
    {
        @Test
        public void testmainPage()
        {
            try(final CyclesServer server = Testing.create())
            {
                final String page = Web.readUrlSync(server.root());
                assertStartsWith("<html>",page);
                assertEndsWith("</html>",page);
            }
        }

        @Test
        public void testUpdate()
        {
            try(final CyclesServer server = Testing.create())
            {
                final String all = Web.readUrlSync(server.url("/update"));
                assertContains("\"name\":\"testing server\"",all);
                assertContains("something waiting",all);
                // Only the jobs changed after the time passed come back.
                assertDoesNotContain("something waiting",Web.readUrlSync(server.url("/update?since=3")));
            }
        }
    }

    public static CyclesServer start(int port, String name, CyclesController controller, ProjectList projects, JobsList jobs)
    {
        return new CyclesServer(port, name,controller,projects,jobs);
    }

    private final RestServer _server;

    public CyclesServer(int port, String name, final CyclesController controller, final ProjectList projects, final JobsList jobs)
    {
        _server = RestServer.onPort(port);
        System.out.println("listening on port " + port);
        final ClientFileProvider ui = ClientFileProvider.create();
        _server.add("/",ui);
        // controller.time() is read once, here at construction, and handed to the updates handler
        // along with the server name, jobs and projects.
        _server.add("/update", UpdateServer.create(controller.time(), ServerInfo.create(name), jobs, projects));
        // Log requests go to a FileTailer rooted at the controller's jobLogsDir, so
        // /log/<name>?start=N returns that job log from offset N.
        _server.add("/log", FileTailer.expose(controller.configuration().jobLogsDir));
        _server.add("/stopServer",new RestHandler()
        {
            @Override
            public RestResult handle(RestConnection connection)
            {
                // This stops the controller, not this RestServer; the HTTP server keeps answering
                // until close() is called.
                controller.stop();
                return connection.sendResult(Result.success());
            }
        });
    }


    @Override
    public void close()
    {
        _server.close();
    }

    public URL root()
    {
        return _server.url("/");
    }

    public URL url(String path)
    {
        return _server.url(path);
    }
}
