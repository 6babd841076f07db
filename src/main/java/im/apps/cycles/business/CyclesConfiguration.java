/*
 * Holds, as fields set once by the constructor, the directories a Cycles server uses for logs,
 * jobs, job logs, projects, project status, local copies and the archive, and also its port and
 * name. CyclesController reads localDir when it builds the repositories.
 */
package im.apps.cycles.business;

import im.common.io.Filename;

/**
 * Where a Cycles server keeps its files, and the port and name it serves under.
 */
public class CyclesConfiguration
{
    public final Filename logDir;
    public final Filename jobsDir;
    public final Filename jobLogsDir;
    public final Filename projectsDir;
    public final Filename projectStatusDir;
    public final Filename localDir;
    public final Filename archiveDir;
    public final int port;
    public final String name;

    /**
     * Takes the arguments in the same order as the fields and stores each one as given. Nothing
     * here checks or creates the directories.
     */
    public CyclesConfiguration(Filename log, Filename jobs, Filename joblogs, Filename projects, Filename status, Filename local, Filename archive, int port, String name)
    {
        this.logDir = log;
        this.jobsDir = jobs;
        this.jobLogsDir = joblogs;
        this.projectsDir = projects;
        this.projectStatusDir = status;
        this.localDir = local;
        this.archiveDir = archive;
        this.port = port;
        this.name = name;
    }
}
