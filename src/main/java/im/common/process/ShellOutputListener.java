/*
 * Callbacks that ShellOutput uses for each output line and then the exit code.
 */
package im.common.process;

public interface ShellOutputListener
{
    void onStderr(String line);

    void onStdout(String line);

    void onTerminate(int exitCode);
}
