package im.apps.cycles.jobs;

import im.apps.cycles.data.Project;
import im.common.Ensure;
import im.common.Result;
import im.common.StringEx;
import im.common.Threads;
import im.common.ValueResult;
import im.common.git.Git;
import im.common.io.Filename;
import im.common.jobs.Job;
import im.common.jobs.JobManager;
import im.common.process.Shell;
import im.common.process.ShellOutput;
import im.common.testing.TestBase;

import org.junit.Test;

/**
 * Runs a project's trunk as a chain of jobs: clean, build, tests, promote and deploy. Each step
 * runs only if the one before it succeeded.
 */
@SuppressWarnings("UnusedDeclaration")
public class TrunkWorkItem extends WorkItem {
    private final Git _git;
    private final Project _project;

    public static class Testing {}

    public static class Tests extends TestBase {
        @Test
        public void testStuff() {
            WorkItemLog log = WorkItemLog.Testing.create();
            JobManager<Job> jobManager = JobManager.start(5);
            Git git = Git.open(Filename.fromExistingDirectory("D:\\dev\\cyclestest"));
            TrunkWorkItem workItem = new TrunkWorkItem(log, git, Project.Testing.cyclestest());
            workItem.startOn(jobManager);
            // The steps run on the job manager's threads. The test polls every 200 ms until the
            // chain clears active().
            while (workItem.active()) {
                Threads.sleep(200);
            }

            jobManager.shutdownWhenAllDone();
        }
    }

    public TrunkWorkItem(WorkItemLog log, Git git, Project project) {
        super(log);
        _git = git;
        _project = project;
    }

    //---------------------------------------------------------------------------------------------------------
    //
    //  clean->build->tests->promote->deploy
    //
    //---------------------------------------------------------------------------------------------------------

    protected Result doBuild()  {
        _log.beginStep("Build");
        // The build script path is relative to the git root, so it resolves inside the checked-out
        // trunk.
        Filename script = _git.root().slash(_project.trunk.buildScript);
        _log.process("Running build script " + script);
        // The script is handed to cmd.exe /C, so this step only runs where that executable exists.
        ShellOutput output = Shell.execute("C:\\windows\\system32\\cmd.exe", "/C", script.path());
        // Blocks until the process exits and streams its stdout and stderr into the log. Any
        // non-zero exit code fails the step and stops the chain before tests.
        int exitCode = output.waitForCompletion(new ShellUpdateLogger());
        if (exitCode != 0) return Result.failure("Script failed");
        return Result.success();
    }

    protected Result doClean() {
        _log.beginStep("Clean build");
        // Resets and pulls the configured trunk branch. A failure here stops the chain, so the
        // build never runs on a tree that didn't update.
        Result result = _git.resetAndPull(_project.trunk.branch);
        if (result.failed()) return Result.failure("git pull failed: " + result.errorMessage());
        return Result.success();
    }

    protected Result doDeploy() {
        _log.beginStep("Deploy");
        Threads.sleep(2000);
        return Result.success();
    }

    private Result doPromote() {
        _log.beginStep("Promote");
        Threads.sleep(2000);
        return Result.success();
    }

    private Result doTests() {
        _log.beginStep("Tests");
        String testScriptRelativeName = _project.trunk.testScript;
        // A missing or empty test script setting is not an error. The step succeeds and the chain
        // goes on to promote.
        if (StringEx.isNullOrEmpty(testScriptRelativeName)) {
            _log.process("No test script configured");
            return Result.success();
        }

        Filename testScript = _git.root().slash(Ensure.notNull(testScriptRelativeName));
        _log.process("Running test script " + testScript);
        // A test script that is configured but absent on disk fails the step. This is checked
        // before cmd is started.
        if (!testScript.exists()) return Result.failure("Test script not found: " + testScriptRelativeName);
        ShellOutput output = Shell.execute("C:\\windows\\system32\\cmd.exe", "/C", testScript.path());
        int exitCode = output.waitForCompletion(new ShellUpdateLogger());
        if (exitCode != 0) return Result.failure("Script failed");
        return Result.success();
    }

    //---------------------------------------------------------------------------------------------------------
    //
    //  Being a WorkItem
    //
    //---------------------------------------------------------------------------------------------------------

    @Override public String name() {
        return _project.displayName;
    }


    /**
     * Maps a step number to its action and returns the number of the next step, where 0 ends the
     * chain. Steps 1 to 5 run in that order. Any other number keeps the "Unknown state" failure,
     * so the chain stops. On failure the returned next step is ignored by StepJob.
     */
    @Override protected ValueResult<Integer> runStep(int step) {
        int next = 0; // zero means "done" and no further steps
        Result result = Result.failure("Unknown state");

        switch(step) {
            case 1: {
                next = 2;
                result = doClean();
                break;
            }
            case 2: {
                next = 3;
                result = doBuild();
                break;
            }
            case 3: {
                next = 4;
                result = doTests();
                break;
            }
            case 4: {
                next = 5;
                result = doPromote();
                break;
            }
            case 5: {
                next = 0; // last step
                result = doDeploy();
                break;
            }
        }

        return result.withValue(next);
    }
}
