package im.common.git;

import im.common.ProgramError;
import im.common.Result;
import im.common.StringEx;
import im.common.ValueResult;
import im.common.io.Filename;
import im.common.process.Shell;
import im.common.process.ShellOutputListener;

import java.util.HashMap;
import java.util.Map;

/**
 * A local git repository, worked through the git command.
 */
public class Git
{
    private final Filename _root;

    public static Git open(Filename directory)
    {
        return new Git(directory);
    }

    /**
     * Creates the directory where missing and makes it a repository whose first branch is master.
     * A push into its checked-out branch updates its working tree, so it can stand as a remote.
     */
    public static Git init(Filename directory)
    {
        Git git = new Git(directory.ensureDirectory());
        ensure(git.run("init", "-b", "master"));
        git.assertConfig("receive.denyCurrentBranch", "updateInstead");
        return git;
    }

    /**
     * Clones the url into the directory, which git creates
     */
    public static Git clone(String url, Filename directory)
    {
        ensure(execute("git", "clone", url, directory.path()));
        return new Git(directory);
    }

    private Git(Filename root)
    {
        _root = root;
    }

    public Filename root()
    {
        return _root;
    }

    /**
     * The commit id checked out
     */
    public String head()
    {
        return ensure(run("rev-parse", "HEAD"));
    }

    /**
     * Each branch of the remote origin with its commit id, such as "master" to its sha
     */
    public Map<String, String> remoteReferences()
    {
        Map<String, String> result = new HashMap<>();
        for (String line : StringEx.split(ensure(run("ls-remote", "--heads", "origin")), '\n'))
        {
            String[] parts = line.split("\\s+");
            if (parts.length == 2 && parts[1].startsWith("refs/heads/"))
            {
                result.put(parts[1].substring("refs/heads/".length()), parts[0]);
            }
        }
        return result;
    }

    /**
     * Brings the branch to what the remote origin has, throwing away local changes
     */
    public Result resetAndPull(String branch)
    {
        Result fetched = run("fetch", "origin").toResult();
        if (fetched.failed())
        {
            return fetched;
        }
        Result checkedOut = run("checkout", "-f", "-B", branch, "origin/" + branch).toResult();
        if (checkedOut.failed())
        {
            return checkedOut;
        }
        return run("clean", "-f", "-d").toResult();
    }

    /**
     * Sets the configuration key to the value, where it is set otherwise
     */
    public void assertConfig(String key, String value)
    {
        ValueResult<String> current = run("config", "--get", key);
        if (current.failed() || !value.equals(current.value()))
        {
            ensure(run("config", key, value));
        }
    }

    /**
     * Commits everything in the working tree and pushes the branch to the url
     */
    public void submitEverything(String message, String url)
    {
        ensure(run("add", "-A"));
        ensure(run("commit", "--allow-empty", "-m", message));
        ensure(run("push", url, "HEAD"));
    }

    private static String ensure(ValueResult<String> result)
    {
        if (result.failed())
        {
            throw ProgramError.withMessage("git failed: %s", result.errorMessage());
        }
        return String.valueOf(result.value());
    }

    /**
     * The trimmed output on success, or a failure with git's error output
     */
    private ValueResult<String> run(String... arguments)
    {
        String[] command = new String[arguments.length + 3];
        command[0] = "git";
        command[1] = "-C";
        command[2] = _root.path();
        System.arraycopy(arguments, 0, command, 3, arguments.length);
        return execute(command);
    }

    private static ValueResult<String> execute(String... command)
    {
        final StringBuilder out = new StringBuilder();
        final StringBuilder err = new StringBuilder();
        int exitCode = Shell.execute(command).waitForCompletion(new ShellOutputListener()
        {
            @Override
            public void onStderr(String line)
            {
                err.append(line).append('\n');
            }

            @Override
            public void onStdout(String line)
            {
                out.append(line).append('\n');
            }

            @Override
            public void onTerminate(int exitCode)
            {
            }
        });
        if (exitCode != 0)
        {
            return Result.failure(String.join(" ", command) + " exited with " + exitCode + ": " + err.toString().trim());
        }
        return Result.success(out.toString().trim());
    }
}
