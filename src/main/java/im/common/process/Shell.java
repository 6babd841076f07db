package im.common.process;

import im.common.ProgramError;

import java.io.IOException;

public final class Shell
{
    /**
     * Starts the command; its output is read through the ShellOutput
     */
    public static ShellOutput execute(String... command)
    {
        try
        {
            return new ShellOutput(new ProcessBuilder(command).start());
        }
        catch (IOException e)
        {
            throw ProgramError.insteadOf(e);
        }
    }

    private Shell()
    {
    }
}
