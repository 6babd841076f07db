/*
 * Builds a CyclesSystem for tests inside a temporary directory that holds two git repositories,
 * "src" as the source and "target". add writes a build script into the source, commits it and
 * registers a Project built from it, returning a token with its id. buildAndWait finds that
 * project, prepares its repository, marks its trunk dirty and polls the jobs list until a matching
 * job finishes. close shuts the system down, then releases the mail trap and the directory.
 */
package im.apps.cycles.testing;

import im.apps.cycles.business.CyclesController;
import im.apps.cycles.business.CyclesSystem;
import im.apps.cycles.business.GlobalTime;
import im.apps.cycles.data.JobsList;
import im.apps.cycles.data.Project;
import im.apps.cycles.data.ProjectBranchStatus;
import im.apps.cycles.data.ProjectList;
import im.common.Ensure;
import im.common.Habitat;
import im.common.Result;
import im.common.Threads;
import im.common.collections.ListEx;
import im.common.communication.Mail;
import im.common.git.Git;
import im.common.io.Filename;
import im.common.io.Sockets;
import im.common.testing.TemporaryDirectory;

import java.util.UUID;

import javax.annotation.Nullable;

@SuppressWarnings("UnusedDeclaration")
public class CyclesTestSystem extends CyclesSystem {
    private final Git _gitFrom;
    private final Filename _gitFromDirectory;
    private final Git _gitTo;
    private final Filename _gitToDirectory;
    private final ProjectList _projects;
    private final TemporaryDirectory _root;
    public final Mail.MailTrap emails;

    //---------------------------------------------------------------------------------------------------------
    //
    //  Testing static factory
    //
    //---------------------------------------------------------------------------------------------------------

    public static class Testing {
        public static CyclesTestSystem create() {
            return createIn(TemporaryDirectory.create());
        }

        public static CyclesTestSystem createIn(String name) {
            return createIn(TemporaryDirectory.use(name));
        }

        public static CyclesTestSystem createIn(TemporaryDirectory temporaryDirectory) {
            System.out.println("Setting up in directory " + temporaryDirectory.toString());
            GlobalTime time = GlobalTime.create();
            ProjectList projects = Ensure.notNull(ProjectList.Testing.create(time));
            JobsList jobs = Ensure.notNull(JobsList.Testing.create(time));
            CyclesController controller = CyclesController.Testing.create();
            // A free port is picked so several test systems can run without clashing.
            int port = Sockets.freePort();
            String context = "cycles system test";
            return new CyclesTestSystem(port, context, controller, projects, jobs, temporaryDirectory);
        }
    }

    //---------------------------------------------------------------------------------------------------------
    //
    //  Construction
    //
    //---------------------------------------------------------------------------------------------------------

    public CyclesTestSystem(int port, String context, CyclesController controller, ProjectList projects, JobsList jobs, TemporaryDirectory root) {
        super(port, context, controller, projects, jobs);
        _projects = projects;
        _root = root;
        // Outgoing mail is trapped here so tests can count it and read its recipients.
        emails = Mail.trap();
        _gitFromDirectory = _root.path().slash("src");
        _gitFrom = Git.init(_gitFromDirectory);
        _gitToDirectory = _root.path().slash("target");
        _gitTo = Git.init(_gitToDirectory);
    }

    //---------------------------------------------------------------------------------------------------------
    //
    //  Various utilities for testing
    //
    //---------------------------------------------------------------------------------------------------------

    public class ProjectToken {
        public final String id;

        public ProjectToken(String id) {
            this.id = id;
        }
    }

    public static class SimpleProject {
        @Nullable public String buildUnix;
        @Nullable public String buildWindows;
        @Nullable public String name;
        @Nullable public String notify;
    }

    /**
     * Adds a project to the cycles server - building from a temporary git repo and deploying into a second git repo
     */
    public ProjectToken add(SimpleProject simpleProject) {
        // raw shell scripts please
        String buildScriptName;
        String buildText;
        // Windows gets build.bat with a plain echo; elsewhere the script is build.ksh with a ksh
        // line at its head.
        if (Habitat.isWindows()) {
            buildText = simpleProject.buildWindows != null ? simpleProject.buildWindows : "echo hi!\n";
            buildScriptName = "build.bat";
        } else {
            buildText = simpleProject.buildUnix != null ? simpleProject.buildUnix : "#!/bin/ksh\necho hi\n";
            buildScriptName = "build.ksh";
        }
        // Every add writes the same file name in the same source repository, so a second project
        // overwrites the first one's script.
        _gitFromDirectory.slash(buildScriptName).write(buildText);
        _gitFrom.submitEverything("setting up test environment", _gitToDirectory.asUrlString());
        String name = simpleProject.name != null ? simpleProject.name : "test project";
        String id = Ensure.notNull(UUID.randomUUID().toString());
        Project project = new Project(id, 34, name,
                new Project.Trunk(
                        new Project.Trunk.RemoteRepository(_gitFromDirectory.asUrlString(), _gitToDirectory.asUrlString()),
                        "master",
                        buildScriptName,
                        null),
                ListEx.empty());
        // When set, the end-to-end test expects exactly one mail to this address after the build.
        project.notify = simpleProject.notify;
        _projects.add(project);
        return new ProjectToken(id);
    }

    /**
     * Clones the project as the watcher would, builds its trunk and waits up to a minute for the
     * job to finish. The outcome is the status that the job recorded.
     */
    public Result buildAndWait(ProjectToken token) {
        Project project = null;
        // A linear scan; if ids repeated, the last match would win.
        for (Project candidate : _projects.allProjects().toList()) {
            if (candidate.id.equals(token.id)) project = candidate;
        }
        if (project == null) return Result.failure("No project " + token.id);
        controller().repositories().getOrCreate(project);
        // The time is taken before the trunk is marked dirty, so only jobs recorded after this
        // point are considered.
        int before = jobs().currentTime();
        _projects.markDirtyTrunk(project);
        // 300 polls of 200 ms bound the wait at about a minute, plus the time each scan takes.
        for (int waited = 0; waited < 60000; waited += 200) {
            for (JobsList.Entry entry : jobs().jobsSince(before)) {
                // Jobs are matched by display name, not id, and the verdict comes from the trunk
                // status, not the job entry.
                if (entry.finished != null && entry.name.equals(project.displayName)) {
                    ProjectBranchStatus status = Ensure.notNull(_projects.statusTrunk(project));
                    return status.status ? Result.success() : Result.failure("The build of " + project.displayName + " failed");
                }
            }
            Threads.sleep(200);
        }
        return Result.failure("The build of " + project.displayName + " did not finish");
    }

    @Override public void close() {
        // The system shuts down before the directory is removed, so nothing is still using its
        // repositories.
        super.close();
        emails.releaseTrap();
        _root.close();
    }
}
