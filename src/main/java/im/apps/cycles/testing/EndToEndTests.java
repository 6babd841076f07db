/*
 * Checks a whole cycles server. The first test adds a project whose script prints hello world,
 * builds it, then checks the notification mail, the latest job entry and the job's log fetched
 * over HTTP. The second asks the server to stop from a pool thread while the test thread is inside
 * run.
 */
package im.apps.cycles.testing;

import im.apps.cycles.business.CyclesSystem;
import im.apps.cycles.data.JobsList;
import im.common.Ensure;
import im.common.Habitat;
import im.common.Result;
import im.common.ThreadPool;
import im.common.io.Web;
import im.common.testing.TestBase;
import im.common.time.TimeSpan;

import org.junit.Test;

@SuppressWarnings("MagicNumber") public class EndToEndTests extends TestBase {

    @Test public void testBuildHelloWorld() {
        // A fixed directory under the temp area is used, so repeated runs reuse the same place.
        try (CyclesTestSystem cycles = CyclesSystem.Testing.createIn(Habitat.temp().slash("cycles-end-to-end").path())) {
            // Double-brace initialisation fills the fields of an anonymous subclass of
            // SimpleProject.
            CyclesTestSystem.ProjectToken token = cycles.add(new CyclesTestSystem.SimpleProject() { {
                name = "trunk of hello world";
                buildUnix = "#!/bin/ksh\necho hello world\n";
                buildWindows = "echo hello world\n";
                notify = "elvis@in.heaven";
            } });

            Result result = cycles.buildAndWait(token);
            assertSuccess(result);

            assertEquals(1, cycles.emails.count());
            assertContains("elvis", Ensure.notNull(cycles.emails.first().target));

            JobsList.Entry job = cycles.jobs().latest();
            assertEquals("trunk of hello world", job.name);
            assertNotNull("check it's finished", job.finished);

            // The job's log is served at /log/ plus its id, and holds the script's stdout.
            String log = Web.readUrlSync(cycles.url("/log/" + job.id + ".log"));
            assertContains("hello world", log);
        }
    }

    @Test public void testShuttingDownTheSystem() {
        try (CyclesSystem cycles = CyclesSystem.Testing.create()) {
            // The stop request goes out on a pool thread so it can reach the server while this
            // thread is inside run.
            ThreadPool.run(new Runnable() {
                @Override public void run() {
                    Web.readUrlSync(cycles.url("/stopServer"));
                }
            });

            cycles.run(TimeSpan.fromSeconds(10));
        }
    }
}
