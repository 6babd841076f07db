/*
 * Resolves the program's options into a CyclesConfiguration, then wires up and runs the service
 * until its controller finishes. The annotated public fields receive the command-line options,
 * each with a flag and a default, and createTheConfiguration turns them into directories, a port
 * and a name. execute then archives old jobs, opens the project and job lists, creates the
 * controller and job starter, restarts jobs left in progress, starts the project watcher and
 * serves until the controller says it is done. The order matters: the starter must be subscribed
 * to dirty projects before the watcher's first poll, and everything uses one GlobalTime.
 */
package im.apps.cycles;

import im.apps.cycles.business.CyclesConfiguration;
import im.apps.cycles.business.CyclesController;
import im.apps.cycles.business.GlobalTime;
import im.apps.cycles.business.JobArchiver;
import im.apps.cycles.business.JobStarter;
import im.apps.cycles.business.ProjectWatcher;
import im.apps.cycles.data.JobsList;
import im.apps.cycles.data.ProjectList;
import im.apps.cycles.ui.CyclesServer;
import im.common.Ensure;
import im.common.Habitat;
import im.common.Result;
import im.common.StringEx;
import im.common.ValueResult;
import im.common.applications.Application;
import im.common.applications.Optional;
import im.common.io.Filename;
import im.common.io.Sockets;
import lombok.SneakyThrows;

import javax.annotation.Nullable;

@SuppressWarnings("unused")
public class Cycles extends Application
{
    @SuppressWarnings("NullableProblems")
    public static void main(String[] args)
    {
        // The arguments are passed to the Application base class along with this instance, which
        // holds the option fields.
        start(new Cycles(), Ensure.notNull(args));
    }

    /**
     * A blank value means the archive directory becomes "archive" under the data directory; the
     * other blank directory options fall back the same way to their own subdirectory names.
     */
    @Optional(
            flag = "archivedir",
            description = "the archive directory",
            defaultValue = "")
    @Nullable
    public String configArchiveDirectory;

    /**
     * Unlike the other directory options this one has a non-blank default; only an explicitly
     * blank value falls back to "data" under the current directory.
     */
    @Optional(
            flag = "data",
            description = "where all output files should be stored",
            defaultValue = "data")
    @Nullable
    public String configDataDirectory;

    @Optional(
            flag = "jobslogdir",
            description = "the directory where job logs are stored",
            defaultValue = "")
    @Nullable
    public String configJobLogsDirectory;

    @Optional(
            flag = "jobsdir",
            description = "the directory where jobs are stored",
            defaultValue = "")
    @Nullable
    public String configJobsDirectory;

    @Optional(
            flag = "localDir",
            description = "the root for local git repositories",
            defaultValue = "")
    @Nullable
    public String configLocalDirectory;

    @Optional(
            flag = "logdir",
            description = "the directory where program logs are written ",
            defaultValue = "")
    @Nullable
    public String configLogDirectory;

    @Optional(
            flag = "name",
            description = "the instance name",
            defaultValue = "")
    @Nullable
    public String configName;

    /**
     * Zero is the default and means "pick any free port" when the configuration is built.
     */
    @Optional(
            flag = "port",
            description = "the port to listen on",
            defaultValue = "0")
    public int configPort;

    @Optional(
            flag = "projectdir",
            description = "the directory where project files are written ",
            defaultValue = "")
    @Nullable
    public String configProjectDirectory;

    @Override
    @SneakyThrows
    public Result execute()
    {
        // On failure nothing else is created or started; the failure and its message go straight
        // back to the caller.
        ValueResult<CyclesConfiguration> result = createTheConfiguration();
        if (result.failed()) {
            return result;
        }

        CyclesConfiguration configuration = Ensure.notNull(result.value());
        // Archiving runs on the jobs directory before JobsList opens it, so the list is built from
        // whatever the archiver leaves there.
        JobArchiver.runUsing(configuration.jobsDir, configuration.archiveDir);
        // The same clock is handed to the project list, the job list and the controller.
        final GlobalTime time = GlobalTime.create();
        ProjectList projects = ProjectList.open(time, configuration.projectsDir, configuration.projectStatusDir);
        JobsList jobs = JobsList.open(time, configuration.jobsDir);
        CyclesController controller = CyclesController.create(time, configuration);
        final JobStarter starter = JobStarter.createWith(configuration, controller, projects, jobs);
        // Needs the starter, so it comes after createWith; restarted entries are handed to the
        // starter rather than run here.
        jobs.restartAnythingThatWasInProgress(starter);
        // The watcher polls for the first time one second after this call, by which point the
        // starter is already listening for dirty projects.
        ProjectWatcher.watch(controller, projects);
        // try-with-resources closes the server once waitForFinish returns; execute only reports
        // success after that.
        try (CyclesServer server = CyclesServer.start(configuration.port, configuration.name, controller, projects, jobs)) {
            controller.waitForFinish();
        }
        return Result.success();
    }

    private ValueResult<CyclesConfiguration> createTheConfiguration()
    {
        try {
            // A null or blank option falls back to the second argument, here the "data"
            // subdirectory of the current directory.
            Filename data = Filename.ifBlank(configDataDirectory, Habitat.currentDirectory().slash("data"));
            System.out.println("data directory is " + data.fullPath());

            Filename log = Filename.ifBlank(configLogDirectory, data.slash("log")).ensureDirectory();

            Filename jobs = Filename.ifBlank(configJobsDirectory, data.slash("job")).ensureDirectory();
            Filename joblogs = Filename.ifBlank(configJobLogsDirectory, data.slash("joblog")).ensureDirectory();
            Filename local = Filename.ifBlank(configLocalDirectory, data.slash("local")).ensureDirectory();
            Filename projects = Filename.ifBlank(configProjectDirectory, data.slash("project")).ensureDirectory();
            // No option exists for the status directory; it is always "status" under the data
            // directory.
            Filename status = data.slash("status").ensureDirectory();
            Filename archive = Filename.ifBlank(configArchiveDirectory, data.slash("archive")).ensureDirectory();

            // For example, with no port flag configPort is 0, so Sockets.freePort() chooses the
            // port; a given port such as 8080 is used as is.
            int port = configPort == 0 ? Sockets.freePort() : configPort;
            // With no name the instance is called "cycles on " plus the machine name, for example
            // "cycles on build1".
            String name = StringEx.isNullOrEmpty(configName) ? "cycles on " + Habitat.machineName() : Ensure.notNull(configName);

            CyclesConfiguration configuration = new CyclesConfiguration(log, jobs, joblogs, projects, status, local, archive, port, name);
            return ValueResult.success(configuration);
        }
        catch (Exception theException) {
            return ValueResult.failure("invalid directories.. " + theException.getMessage());
        }
    }

}
