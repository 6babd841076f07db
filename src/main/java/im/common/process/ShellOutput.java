/*
 * Drains a started process's stdout and stderr line by line into a listener, then reports the exit
 * code. Stderr is read on its own thread while stdout is read on the caller's, so neither pipe
 * fills up and stalls the process.
 */
package im.common.process;

import im.common.ProgramError;
import im.common.functions.Actions;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * The output of a started process.
 */
public class ShellOutput
{
    private final Process _process;

    ShellOutput(Process process)
    {
        _process = process;
    }

    /**
     * Streams each line of stdout and stderr to the listener, then tells it the exit code, which it
     * returns
     */
    public int waitForCompletion(final ShellOutputListener listener)
    {
        // Listener callbacks for stderr run on this thread and those for stdout on the caller's,
        // so a listener can be called from both at once.
        Thread errors = new Thread(() -> readLines(_process.getErrorStream(), listener::onStderr));
        errors.start();
        readLines(_process.getInputStream(), listener::onStdout);
        try
        {
            // Joining first means every stderr line has reached the listener before onTerminate.
            errors.join();
            int exitCode = _process.waitFor();
            listener.onTerminate(exitCode);
            return exitCode;
        }
        catch (InterruptedException e)
        {
            throw ProgramError.insteadOf(e);
        }
    }

    /**
     * Reads until the end of the stream, then closes it.
     */
    private static void readLines(InputStream stream, Actions.Action1<String> action)
    {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8)))
        {
            String line;
            while ((line = reader.readLine()) != null)
            {
                action.run(line);
            }
        }
        catch (IOException e)
        {
            throw ProgramError.insteadOf(e);
        }
    }
}
