/*
 * Runs a project's trunk pipeline as five numbered steps: clean (reset and pull the branch), build
 * script, test script, promote and deploy. The WorkItem base class runs each step as its own job,
 * and runStep maps a step number to its method and pairs the Result with the next step number,
 * ending with 0 after deploy. Build and test scripts both go through runScript, and
 * ShellUpdateLogger streams their output into the shared WorkItemLog. The nested Tests make a
 * throwaway remote repository, clone it, run the chain on a five-thread JobManager and check the
 * log text.
 */
package im.apps.cycles.jobs;

import im.apps.cycles.data.Project;
import im.common.Ensure;
import im.common.Habitat;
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
import im.common.testing.TemporaryDirectory;
import im.common.testing.TestBase;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

@SuppressWarnings("UnusedDeclaration")
public class TrunkWorkItem extends WorkItem {
    private final Git _git;
    private final Project _project;

    public static class Testing {}

    public static class Tests extends TestBase {
        @Test
        public void testTheChainCompletes() {
            // "hello from the build" reaches the log through the build script's stdout, and
            // "Completed" is written by WorkItem only when step 5 returns next step 0.
            String log = runChain("echo hello from the build\n", Project.Testing.cyclestest());
            assertContains("hello from the build", log);
            assertContains("Completed", log);
        }

        @Test
        public void testFailingSteps() {
            // A failing build script stops the chain before the tests.
            String log = runChain("exit 3\n", Project.Testing.cyclestest());
            assertContains("Script failed", log);
            // beginStep writes each heading as an element whose text is the step name, so
            // ">Tests<" is present only if the tests step began.
            assertDoesNotContain(">Tests<", log);
            // A test script that is named but absent fails the tests step.
            Project project = Project.Testing.cyclestest();
            // The remote holds only the build script, so this name resolves to a file that does
            // not exist in the clone.
            project.trunk.testScript = "missing.sh";
            log = runChain("echo built\n", project);
            assertContains("Test script not found: missing.sh", log);
            assertDoesNotContain("Completed", log);
        }

        /**
         * Runs the project's chain on a clone of a remote whose build script holds the text, and
         * returns the log.
         */
        private static String runChain(String buildText, Project project) {
            try (TemporaryDirectory directory = TemporaryDirectory.create()) {
                Git remote = Git.init(directory.path().slash("remote"));
                remote.root().slash(project.trunk.buildScript).write(buildText);
                // Commits the build script in the remote, passing the URL of a second, freshly
                // initialised repository.
                remote.submitEverything("the build script", Git.init(directory.path().slash("target")).root().asUrlString());
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                WorkItemLog log = new WorkItemLog(new PrintStream(out, true));
                JobManager<Job> jobManager = JobManager.start(5);
                // The clone is taken after the commit, so the local copy already holds the build
                // script before doClean pulls again.
                Git git = Git.clone(remote.root().asUrlString(), directory.path().slash("local"));
                TrunkWorkItem workItem = new TrunkWorkItem(log, git, project);
                workItem.startOn(jobManager);
                // The wait has no upper bound; it ends only when a step fails or the last step
                // completes and clears the active flag.
                while (workItem.active()) {
                    Threads.sleep(200);
                }

                jobManager.shutdownWhenAllDone();
                // The PrintStream was made with autoflush, so every line the chain logged is
                // already in the buffer.
                return out.toString();
            }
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
        // The script path is relative to the clone's root, so it must exist in the pulled branch.
        Filename script = _git.root().slash(_project.trunk.buildScript);
        _log.process("Running build script " + script);
        // The script is handed to cmd.exe /C on Windows, and to /bin/sh elsewhere.
        ShellOutput output = runScript(script);
        // Blocks until the process exits while lines go to the log; any nonzero code, such as 3
        // from "exit 3", fails the step and runStep's failure stops the chain before tests.
        int exitCode = output.waitForCompletion(new ShellUpdateLogger());
        if (exitCode != 0) return Result.failure("Script failed");
        return Result.success();
    }

    protected Result doClean() {
        _log.beginStep("Clean build");
        // Failure text from git is kept in the message so the log shows why the pull failed.
        Result result = _git.resetAndPull(_project.trunk.branch);
        if (result.failed()) return Result.failure("git pull failed: " + result.errorMessage());
        return Result.success();
    }

    private static ShellOutput runScript(Filename script) {
        if (Habitat.isWindows()) return Shell.execute("C:\\windows\\system32\\cmd.exe", "/C", script.path());
        return Shell.execute("/bin/sh", script.path());
    }

    protected Result doDeploy() {
        _log.beginStep("Deploy");
        // Deploy, like promote, only opens its step heading, pauses two seconds and always
        // succeeds.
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
        // A null or empty test script name skips the tests but succeeds, so the chain still goes
        // on to promote.
        if (StringEx.isNullOrEmpty(testScriptRelativeName)) {
            _log.process("No test script configured");
            return Result.success();
        }

        Filename testScript = _git.root().slash(Ensure.notNull(testScriptRelativeName));
        _log.process("Running test script " + testScript);
        // A test script that is configured but absent on disk fails the step. This is checked
        // before the shell is started.
        if (!testScript.exists()) return Result.failure("Test script not found: " + testScriptRelativeName);
        ShellOutput output = runScript(testScript);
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


    @Override protected ValueResult<Integer> runStep(int step) {
        int next = 0; // zero means "done" and no further steps
        // This failure is returned only for a step outside 1 to 5; its next value of 0 is never
        // read, because WorkItem checks for failure first.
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

        // The next step rides on the result, e.g. step 3 succeeding gives value 4 and StepJob then
        // submits step 4; a failed step still carries a number, but it is ignored.
        return result.withValue(next);
    }
}
