/*
 * Writes a work item's progress to a PrintStream as one HTML-like element per line and mirrors
 * step boundaries to Log.info. Step headings are h elements named by nesting depth, and process,
 * stdout and stderr lines are pre elements with a class attribute. Every public method takes the
 * same lock, so lines from several threads never interleave and the step stack stays consistent.
 */
package im.apps.cycles.jobs;

import im.common.Ensure;
import im.common.Log;
import im.common.Result;
import im.common.time.Clock;

import java.io.PrintStream;
import java.util.Stack;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringEscapeUtils;

@SuppressWarnings("UnusedDeclaration") public class WorkItemLog {
    public static class Testing {
        public static WorkItemLog create() {
            return new WorkItemLog(Ensure.notNull(System.out));
        }
    }

    private final Object _lockObject;
    private final PrintStream _out;
    private final Stack<String> _steps;

    public WorkItemLog(PrintStream out) {
        _lockObject = new Object();
        _out = out;
        _steps = new Stack<>();
    }

    public void beginStep(String description) {
        synchronized (_lockObject) {
            Log.info("Begin step " + description);
            _steps.push(description);
            // The heading level follows the stack depth: a lone step gives h1, a step begun inside
            // another gives h2.
            String type = "h" + _steps.size();
            log(type, null, description);
        }
    }

    public Result endStep(Result result) {
        synchronized (_lockObject) {

            // An endStep with no open step is reported as "unknown".
            String description = _steps.isEmpty() ? "unknown" : _steps.pop();

            String message = "End of step " + description + " - " + result;
            Log.info(message);
            process(message);
        }

        return result;
    }

    private void log(String type, @Nullable String category, String context) {
        String categoryText = category == null ? "" : (" class=\"" + category + "\"");
        // Text is HTML-escaped, so script output such as "<b>" shows as "&lt;b&gt;"; the category
        // goes in as is, and callers pass only the fixed names process, stderr and stdout.
        _out.println("<" + type + categoryText + " time=\"" + Clock.now().timeInMillis() + "\">" + StringEscapeUtils.escapeHtml4(context) + "</" + type + ">");
    }

    public void process(String context) {
        synchronized (_lockObject) {
            log("pre", "process", context);
        }
    }

    public void stderr(String context) {
        synchronized (_lockObject) {
            log("pre", "stderr", context);
        }
    }

    public void stdout(String context) {
        synchronized (_lockObject) {
            log("pre", "stdout", context);
        }
    }
}
