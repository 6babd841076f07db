/*
 * Turns dirty-project notifications into trunk build jobs. The constructor subscribes to the
 * project list's dirty stream; each trunk notification adds a job entry, opens a log file named
 * after the entry id, opens the project's local repository and queues a TrunkWorkItem on a
 * JobManager. The work item's hooks start the job entry when its chain begins, and when it ends
 * they record the branch status, send a mail and finish the entry. rebuild marks a project's trunk
 * dirty, so it feeds the same subscription. close ends the subscription before shutting the
 * manager down.
 */
package im.apps.cycles.business;

import im.apps.cycles.data.JobsList;
import im.apps.cycles.data.Project;
import im.apps.cycles.data.ProjectBranchStatus;
import im.apps.cycles.data.ProjectDirtyNotification;
import im.apps.cycles.data.ProjectList;
import im.apps.cycles.jobs.TrunkWorkItem;
import im.apps.cycles.jobs.WorkItemLog;
import im.common.Disposable;
import im.common.Errors;
import im.common.Log;
import im.common.ProgramError;
import im.common.Result;
import im.common.StringEx;
import im.common.communication.Mail;
import im.common.functions.Actions;
import im.common.git.Git;
import im.common.io.Filename;
import im.common.jobs.Job;
import im.common.jobs.JobManager;
import im.common.rx.DeferredDisposer;
import im.common.rx.ObserverBase;

import java.io.PrintStream;

public class JobStarter implements Disposable
{
    /**
     * Only the job-log and local-repository directories are taken from the configuration.
     */
    public static JobStarter createWith(CyclesConfiguration config, CyclesController controller, ProjectList projectList, JobsList jobs)
    {
        return new JobStarter(config.jobLogsDir,config.localDir,controller,projectList,jobs);
    }

    private JobStarter(Filename jobLogDir, Filename localDir, CyclesController controller, ProjectList projectList, JobsList jobList)
    {
        _controller = controller;
        _jobLogDir = jobLogDir;
        // The local root is created once here; each project's repository sits in a subdirectory
        // named after the project id.
        _localDir = localDir.ensureDirectory();
        _jobList = jobList;
        _projectList = projectList;
        // Every trunk work item is started on this one manager, which is shut down in close.
        _jobManager = JobManager.start(5);
        // The subscription is kept in a DeferredDisposer so that close can end it; each
        // notification is routed by its isTrunk flag.
        _projectSubscription.setTo(projectList.dirtyProjects().subscribe(new ObserverBase<ProjectDirtyNotification>()
        {
            @Override
            public void onNext(ProjectDirtyNotification projectDirty)
            {
                if (projectDirty.isTrunk) {
                    buildProjectTrunk(projectDirty.project);
                }
                else {
                    buildProjectShadow(projectDirty.project,projectDirty.shadowName);
                }
            }
        }));
    }

    private void buildProjectShadow(Project project, String shadowName)
    {
        Log.error("Shadow building is not currently supported!");
    }

    private final CyclesController _controller;
    private final JobsList _jobList;
    private final Filename _jobLogDir;
    private final JobManager<Job> _jobManager;
    private final Filename _localDir;
    private final ProjectList _projectList;

    private final DeferredDisposer _projectSubscription = DeferredDisposer.create();

    private void buildProjectTrunk(final Project project)
    {
        // The entry is added first because its id names the log file, for example id 42 writes to
        // "42.log" in the job-log directory.
        final JobsList.Entry jobListEntry = _jobList.add(project.displayName);
        PrintStream output = _jobLogDir.slash(jobListEntry.id + ".log").output();
        WorkItemLog log = new WorkItemLog(output);
        // The local repository directory is named after the project id. Where it can't be opened,
        // the log is closed and the entry finished before the error goes on.
        final Git git;
        try {
            git = openOrCreateGit(_localDir.slash(project.id));
        }
        catch (RuntimeException e) {
            output.close();
            // finish takes the entry returned by start, so the entry goes through both steps even
            // though no work item runs.
            _jobList.finish(_jobList.start(jobListEntry));
            throw e;
        }
        TrunkWorkItem workItem = new TrunkWorkItem(log,git,project)
        {
            // Replaced by the started entry in onChainStart, so onChainEnd finishes that entry and
            // not the one that was only added.
            private JobsList.Entry _entry = jobListEntry;

            @Override
            protected void onChainStart()
            {
                _entry = _jobList.start(_entry);
            }

            // The stored status takes its commit from git.head() at chain end and its success flag
            // from the result; the watcher compares only the commit, so a failed build of an
            // unchanged head is not retried by polling.
            @Override
            protected void onChainEnd(Result result)
            {
                // The entry is finished last, so whoever waits for it sees the status and the mail.
                _projectList.setProjectBranchStatus(new ProjectBranchStatus(project.id, project.trunk.branch, git.head(), result.wasSuccessful()));
                notifyByMail(project, _entry, result);
                _jobList.finish(_entry);
            }
        };
        // Only queues the work item; this method returns before the build runs, and the hooks
        // above run later on the manager.
        workItem.startOn(_jobManager);
    }

    private static void notifyByMail(Project project, JobsList.Entry entry, Result result)
    {
        // Projects with a null or empty notify address get no mail.
        if (StringEx.isNullOrEmpty(project.notify)) {
            return;
        }
        // A failure to send is logged and swallowed, so onChainEnd still goes on to finish the job
        // entry.
        try {
            Mail.send(project.notify, project.displayName + " job " + entry.id + ": " + result,
                    "The trunk job " + entry.id + " of " + project.displayName + " ended: " + result);
        }
        catch (RuntimeException e) {
            Errors.handleSilently(e, "Unable to send mail to " + project.notify);
        }
    }

    /**
     * Builds the trunk of the project with that display name again.
     */
    public void rebuild(final String projectName)
    {
        // Every project whose display name matches is marked, so duplicates are all rebuilt; a
        // name that matches nothing does nothing.
        _projectList.allProjects().forEach(new Actions.Action1<Project>()
        {
            @Override
            public void run(Project project)
            {
                if (project.displayName.equals(projectName)) {
                    _projectList.markDirtyTrunk(project);
                }
            }
        });
    }

    @Override
    public void close()
    {
        // Unsubscribing first means no new work item is queued on the manager after it has been
        // shut down.
        _projectSubscription.close();
        _jobManager.shutdown();
    }

    private Git openOrCreateGit(Filename localRepositoryDir)
    {
        // An existing path is opened as a repository; a missing path is created as a directory,
        // and both of the remaining branches throw, which buildProjectTrunk handles by closing the
        // log and finishing the entry.
        if (localRepositoryDir.exists()) {
            return Git.open(localRepositoryDir.ensureDirectory());
        }
        else if (!localRepositoryDir.mkdir()) {
            throw ProgramError.withMessage("Unable to create directory " + localRepositoryDir);
        }
        else {
            throw ProgramError.withMessage("Automatic initialization of local git repository is not supported yet");
        }
    }
}
