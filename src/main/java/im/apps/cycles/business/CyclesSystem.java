package im.apps.cycles.business;

import im.apps.cycles.data.JobsList;
import im.apps.cycles.data.ProjectList;
import im.apps.cycles.testing.CyclesTestSystem;
import im.apps.cycles.ui.CyclesServer;
import im.common.Disposable;
import im.common.ProgramError;
import im.common.time.TimeSpan;

import java.net.URL;

/**
 * A server and a job starter with their controller and lists, put together as one system for the
 * test harness. Nothing watches the projects: a build is asked for by marking a project dirty.
 */
public class CyclesSystem implements Disposable
{
    public static class Testing
    {
        public static CyclesTestSystem create()
        {
            return CyclesTestSystem.Testing.create();
        }

        public static CyclesTestSystem createIn(String name)
        {
            return CyclesTestSystem.Testing.createIn(name);
        }
    }

    private final CyclesController _controller;
    private final JobsList _jobs;
    private final CyclesServer _server;
    private final JobStarter _starter;

    public CyclesSystem(int port, String context, CyclesController controller, ProjectList projects, JobsList jobs)
    {
        _controller = controller;
        _jobs = jobs;
        _server = CyclesServer.start(port, context, controller, projects, jobs);
        _starter = JobStarter.createWith(controller.configuration(), controller, projects, jobs);
    }

    public CyclesController controller()
    {
        return _controller;
    }

    public JobsList jobs()
    {
        return _jobs;
    }

    public URL url(String path)
    {
        return _server.url(path);
    }

    /**
     * Returns once the system is stopped (through /stopServer); throws when the time runs out first
     */
    public void run(TimeSpan timeout)
    {
        if (!_controller.waitForFinish(timeout))
        {
            throw ProgramError.withMessage("The system did not stop within %s", timeout);
        }
    }

    @Override
    public void close()
    {
        _starter.close();
        _server.close();
    }
}
