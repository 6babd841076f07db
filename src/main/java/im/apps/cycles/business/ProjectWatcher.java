/*
 * Polls every project's remote repository on a thread pool and marks projects dirty when their
 * branches move. The first poll runs one second after construction, and each poll schedules the
 * next one 60 seconds after it ends, whether it failed or not. For each project the poll fetches
 * the remote references through the controller's repositories and compares the trunk's commit with
 * the recorded branch status. An out-of-date or unrecorded trunk gets its new commit recorded as
 * unsuccessful and is marked dirty; shadows are compared the same way and marked dirty without a
 * recorded status. A nested JUnit class drives the poller against local repositories and counts
 * the notifications.
 */
package im.apps.cycles.business;

import im.apps.cycles.data.Project;
import im.apps.cycles.data.ProjectBranchStatus;
import im.apps.cycles.data.ProjectDirtyNotification;
import im.apps.cycles.data.ProjectList;
import im.common.Errors;
import im.common.Log;
import im.common.ThreadPool;
import im.common.Threads;
import im.common.collections.ListEx;
import im.common.datastore.DataStoreInMemory;
import im.common.functions.Actions;
import im.common.git.Git;
import im.common.rx.ObserverBase;
import im.common.testing.TemporaryDirectory;
import im.common.testing.TestBase;
import im.common.time.TimeSpan;

import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class ProjectWatcher
{
    public class Poller implements Runnable
    {
        /**
         * Decides whether a branch needs a build: no remote reference gives false, no recorded
         * status gives true, the same commit gives false and a different one gives true, for
         * example a recorded "abc" against a remote "def".
         */
        private boolean checkBranch(Project project, Project.Branch trunk, Map<String, String> trunkGitRef)
        {
            // The map is keyed by branch name, for example "master", and holds the remote commit
            // of that branch.
            String trunkRef = trunkGitRef.get(trunk.branch);
            if (trunkRef == null) {
                Log.error("Project " + project + " trunk has no remote gif reference");
                return false;
            }
            ProjectBranchStatus status = _projectList.projectBranchStatus(project,trunk.branch);
            if (status == null) {
                Log.info("Project " + project + " has no recorded status, so building it");
                return true;
            }
            // Only the commit is compared, so the success flag stored with a status plays no part
            // here.
            if (status.commitRef.equals(trunkRef)) {
                Log.info("Project " + project + " trunk is up to date (" + trunkRef + ")");
                return false;
            }
            Log.info("Project " + project + " trunk is out of date (" + status.commitRef + "; " + trunkRef + ")");
            return true;
        }

        @Override
        public void run()
        {
            // Throwable is caught so that the rescheduling below always happens; a failing poll is
            // logged and retried a full polling delay later.
            try {
                runUnsafe();
            }
            catch (Throwable throwable) {
                Errors.handleSilently(throwable, "Exception in polling loop");
            }
            scheduleAfter(pollingDelay);
        }

        /**
         * Public so that a single poll can be run synchronously, as the tests do, without waiting
         * for the schedule.
         */
        public void runUnsafe()
        {
            _projectList.allProjects().forEach(new Actions.Action1<Project>()
            {
                @Override
                public void run(Project project)
                {
                    // A failing project is logged and skipped, so the projects after it are still polled.
                    try {
                        // On the first poll of a project this may clone it into the local
                        // repository root.
                        Git git = _controller.repositories().getOrCreate(project);
                        Map<String, String> trunkGitRef = git.remoteReferences();
                        if (checkBranch(project, project.trunk, trunkGitRef)) {
                            // Recorded now, so a poll while it waits or builds starts nothing.
                            _projectList.setProjectBranchStatus(new ProjectBranchStatus(project.id, project.trunk.branch, trunkGitRef.get(project.trunk.branch), false));
                            _projectList.markDirtyTrunk(project);
                        }
                        for (Project.Shadow shadow : project.shadows) {
                            // Shadows are looked up in the same remote reference map under their
                            // own branch, and no status is recorded for them here.
                            if (checkBranch(project, shadow, trunkGitRef)) {
                                _projectList.markDirtyShadow(project, shadow.branch);
                            }
                        }
                    }
                    catch (RuntimeException e) {
                        Errors.handleSilently(e, "Unable to poll project " + project.displayName);
                    }
                }
            });
        }

        public void scheduleAfter(TimeSpan timeSpan)
        {
            // The span is converted to milliseconds for the executor, for example 60 seconds
            // becomes 60000.
            ThreadPool.executor().schedule(this, timeSpan.totalMilliseconds(), TimeUnit.MILLISECONDS);
        }
    }

    public static class Tests extends TestBase
    {
        @Test
        public void testATrunkIsMarkedDirtyOncePerCommit()
        {
            try (TemporaryDirectory directory = TemporaryDirectory.create())
            {
                // Two fresh repositories in a temporary directory; "remote" is the one the watched
                // project points at.
                Git remote = Git.init(directory.path().slash("remote"));
                Git target = Git.init(directory.path().slash("target"));
                remote.submitEverything("first", target.root().asUrlString());
                String url = remote.root().asUrlString();
                // The controller's repositories decide where the watched project is cloned.
                CyclesController controller = CyclesController.Testing.create();
                // In-memory stores, so that recorded statuses last only for this test.
                ProjectList projects = ProjectList.open(controller.time(), DataStoreInMemory.create(), DataStoreInMemory.create());
                projects.add(new Project("watched", 1, "Watched", new Project.Trunk(new Project.Trunk.RemoteRepository(url, url), "master", "build.sh", null), ListEx.empty()));
                // Polled first, and its clone fails: the project after it is still polled.
                String missing = directory.path().slash("missing").asUrlString();
                projects.add(new Project("broken", 1, "Broken", new Project.Trunk(new Project.Trunk.RemoteRepository(missing, missing), "master", "build.sh", null), ListEx.empty()));
                // An AtomicInteger because notifications may arrive on a pool thread while the
                // test thread reads the count.
                final AtomicInteger dirty = new AtomicInteger();
                projects.dirtyProjects().subscribe(new ObserverBase<ProjectDirtyNotification>()
                {
                    @Override
                    public void onNext(ProjectDirtyNotification notification)
                    {
                        dirty.incrementAndGet();
                    }
                });

                // The first poll, a second later, clones the project and finds no recorded status.
                ProjectWatcher watcher = watch(controller, projects);
                // Three seconds covers the one-second first delay plus the clone.
                Threads.sleep(3000);
                assertEquals(1, dirty.get());
                // A poll while the commit is waiting or building starts nothing.
                watcher.new Poller().runUnsafe();
                Threads.sleep(500);
                assertEquals(1, dirty.get());
                // A new commit on the remote is marked at the next poll.
                remote.submitEverything("second", target.root().asUrlString());
                watcher.new Poller().runUnsafe();
                Threads.sleep(500);
                assertEquals(2, dirty.get());
            }
        }
    }

    /**
     * Measured from the end of one poll to the start of the next, not on a fixed clock.
     */
    private static final TimeSpan pollingDelay = TimeSpan.fromSeconds(60);

    public static ProjectWatcher watch(CyclesController controller, ProjectList projectList)
    {
        return new ProjectWatcher(controller,projectList);
    }

    private final CyclesController _controller;
    private final ProjectList _projectList;

    /**
     * Scheduling starts in the constructor and the poller is not kept, so polling goes on through
     * its own rescheduling for as long as the pool runs it.
     */
    private ProjectWatcher(CyclesController controller, ProjectList projectList)
    {
        _controller = controller;
        _projectList = projectList;
        new Poller().scheduleAfter(TimeSpan.fromSeconds(1));
    }
}
