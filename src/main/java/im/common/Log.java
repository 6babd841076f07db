/*
 * Writes timestamped log lines to standard output. Each line starts with the local time without a
 * time zone, then a tag: [E] for errors or [I] for information. The format variants follow printf
 * rules, and the variants taking a Throwable append a space and the throwable's toString after the
 * message.
 */
package im.common;

import im.common.time.Clock;

public final class Log
{
    public static void error(String message)
    {
        System.out.print(timeStamp());
        System.out.print(" [E] ");
        System.out.println(message);
    }

    public static void error(String format, Object... args)
    {
        System.out.print(timeStamp());
        System.out.print(" [E] ");
        // printf does not end the line, so the following println supplies the newline.
        System.out.printf(format, args);
        System.out.println();
    }

    public static void error(Throwable error, String message)
    {
        System.out.print(timeStamp());
        System.out.print(" [E] ");
        System.out.print(message);
        System.out.print(' ');
        System.out.println(error);
    }

    public static void error(Throwable error, String format, Object... args)
    {
        System.out.print(timeStamp());
        System.out.print(" [E] ");
        System.out.printf(format, args);
        System.out.print(' ');
        System.out.println(error);
    }

    public static void info(String message)
    {
        System.out.print(timeStamp());
        System.out.print(" [I] ");
        System.out.println(message);
    }

    public static void info(String format, Object... args)
    {
        System.out.print(timeStamp());
        System.out.print(" [I] ");
        System.out.printf(format, args);
        System.out.println();
    }

    private static String timeStamp()
    {
        return Clock.nowLocal().toStringNoTimeZone();
    }

    /**
     * Private, so the class, which has only static methods, cannot be instantiated.
     */
    private Log()
    {
    }
}
