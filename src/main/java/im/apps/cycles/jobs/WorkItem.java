/*
 * Drives a chain of numbered steps over a JobManager, one StepJob per step. startOn submits step
 * 1; each StepJob calls the subclass's runStep, closes the step in the log, then either ends the
 * chain on failure or a next step of 0, or submits a fresh StepJob for the returned step. The
 * volatile active flag lets other threads poll for the end, and the onChainStart and onChainEnd
 * hooks wrap the whole chain.
 */
package im.apps.cycles.jobs;

import im.common.Ensure;
import im.common.Result;
import im.common.ValueResult;
import im.common.jobs.Job;
import im.common.jobs.JobManager;
import im.common.process.ShellOutputListener;

import java.util.UUID;

public abstract class WorkItem {
    protected class StepJob implements Job {
        /**
         * A random UUID gives each step job a distinct id, even for the same step number.
         */
        private final String _id = Ensure.notNull(UUID.randomUUID().toString());
        private final JobManager<Job> _jobManager;
        private final int _step;

        @Override public String id() {
            return _id;
        }

        public StepJob(JobManager<Job> jobManager, int step) {
            _jobManager = jobManager;
            _step = step;
        }

        @Override public int priority() {
            return 50;
        }

        @Override public void run() {
            ValueResult<Integer> result;
            try {
                // The start hook sits inside the try, so an exception from it fails step 1 like
                // any step error.
                if (_step == 1) onChainStart();
                result = runStep(_step);
            } catch(Exception error) {
                result = Result.failure("Exception " + error);
            }

            // endStep pops the heading pushed by the step's beginStep; it is called even when the
            // step threw before opening a heading.
            _log.endStep(result.toResult());
            if (result.failed()) {
                // The flag is cleared before onChainEnd runs, so a poller can see the chain as
                // inactive while the hook is still working.
                _active = false;
                onChainEnd(result.toResult());
                return;
            }

            int next = Ensure.notNull(result.value());
            if (next == 0) {
                _active = false;
                _log.process("Completed");
                onChainEnd(Result.success());
            } else {
                // Each following step is a new job on the manager, not a loop here, so steps of
                // different work items can interleave.
                _jobManager.submit(new StepJob(_jobManager, next));
            }
        }

        public String toString() {
            return "StepJob " + name() + " [" + _id + "]";
        }
    }

    protected class ShellUpdateLogger implements ShellOutputListener {
        @Override public void onStderr(String context) {
            _log.stderr(context);
        }

        @Override public void onStdout(String context) {
            _log.stdout(context);
        }

        @Override public void onTerminate(int exitCode) {
            _log.process("Process terminated - exit code " + exitCode);
        }
    }

    protected final WorkItemLog _log;
    private volatile boolean _active = true;

    //---------------------------------------------------------------------------------------------------------
    //
    //  Constructor
    //
    //---------------------------------------------------------------------------------------------------------

    protected WorkItem(WorkItemLog log) {
        _log = log;
    }

    //---------------------------------------------------------------------------------------------------------
    //
    //  Public interface
    //
    //---------------------------------------------------------------------------------------------------------

    public boolean active() {
        return _active;
    }

    public abstract String name();

    protected abstract ValueResult<Integer> runStep(int step);

    /**
     * Called as the first step begins.
     */
    protected void onChainStart() {
    }

    /**
     * Called once the chain has ended, with how it ended.
     */
    protected void onChainEnd(Result result) {
    }

    public void startOn(JobManager<Job> jobManager) {
        jobManager.submit(new StepJob(jobManager, 1));
    }
}
