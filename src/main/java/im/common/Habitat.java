/*
 * Answers questions about the running environment, all read from JVM system properties or a local
 * host lookup. Platform checks go through selectByPlatform, which lowercases os.name and picks a
 * value by substring: "windows" first, then "osx" or "mac", and anything else counts as Unix.
 */
package im.common;

import im.common.io.Filename;
import im.common.time.DateTime;

import java.net.InetAddress;

public class Habitat
{
    public static String applicationName()
    {
        return "cycles";
    }

    public static Filename currentDirectory()
    {
        return Filename.from(Ensure.notNull(System.getProperty("user.dir")));
    }

    public static boolean isMac()
    {
        return selectByPlatform(false, false, true);
    }

    public static boolean isUnix()
    {
        return selectByPlatform(false, true, false);
    }

    public static boolean isUnixOrMac()
    {
        // True on every platform that is not Windows, because the two-argument form uses the same
        // value for Unix and Mac.
        return selectByPlatform(false, true);
    }

    public static boolean isWindows()
    {
        return selectByPlatform(true, false);
    }

    public static String machineName()
    {
        try
        {
            return Ensure.notNull(InetAddress.getLocalHost().getHostName());
        }
        catch(Exception theException)
        {
            // Any failure of the host lookup falls back to this fixed name instead of throwing.
            return "whoknows";
        }
    }

    @Deprecated
    private static DateTime now()
    {
        // Throws on every call, with a message pointing to Clock.now.
        throw ProgramError.withMessage("Use Clock.now");
    }

    @Deprecated
    private static DateTime nowLocal()
    {
        throw ProgramError.withMessage("Use Clock.nowLocal");
    }

    public static <T> T selectByPlatform(T windows, T unixOrMac)
    {
        return selectByPlatform(windows, unixOrMac, unixOrMac);
    }

    public static <T> T selectByPlatform(T windows, T unix, T mac)
    {
        String osName = System.getProperty("os.name").toLowerCase();

        // For example, os.name "Windows 10" lowercases to "windows 10" and returns the windows
        // value, while "Linux" matches neither test and falls through to unix.
        if (osName.contains("windows"))
        {
            return windows;
        }

        // os.name is "Mac OS X" on macOS
        if (osName.contains("osx") || osName.contains("mac"))
        {
            return mac;
        }

        return unix;
    }

    public static Filename temp()
    {
        return Filename.from(Ensure.notNull(System.getProperty("java.io.tmpdir")));
    }

    public static String userName()
    {
        return Ensure.notNull(System.getProperty("user.name"));
    }

}
