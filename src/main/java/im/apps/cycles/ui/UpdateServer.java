package im.apps.cycles.ui;

import im.apps.cycles.business.GlobalTime;
import im.apps.cycles.data.JobsList;
import im.apps.cycles.data.Project;
import im.apps.cycles.data.ProjectList;
import im.common.json.Json;
import im.common.rest.RestConnection;
import im.common.rest.RestHandler;
import im.common.rest.RestResult;

import java.util.List;

/**
 * Answers /update?since=T with JSON: the server, the current time, the jobs changed after time T
 * (all of them when T is absent) and the projects. The caller passes the time it got back next.
 */
public class UpdateServer implements RestHandler
{
    private static class Update
    {
        ServerInfo server;
        int time;
        List<JobsList.Entry> jobs;
        List<Project> projects;
    }

    private final GlobalTime _time;
    private final ServerInfo _info;
    private final JobsList _jobs;
    private final ProjectList _projects;

    public static UpdateServer create(GlobalTime time, ServerInfo info, JobsList jobs, ProjectList projects)
    {
        return new UpdateServer(time, info, jobs, projects);
    }

    private UpdateServer(GlobalTime time, ServerInfo info, JobsList jobs, ProjectList projects)
    {
        _time = time;
        _info = info;
        _jobs = jobs;
        _projects = projects;
    }

    @Override
    public RestResult handle(RestConnection connection)
    {
        Update update = new Update();
        update.server = _info;
        // The time is read first, so a job that changes while this answer is made comes again next time.
        update.time = _time.peek();
        update.jobs = _jobs.jobsSince(connection.url().optionalInt("since", 0));
        update.projects = _projects.allProjects().toList();
        return connection.send(200, "application/json; charset=utf-8", Json.encode(update));
    }
}
