package im.common;

import im.common.testing.TestBase;

import java.util.regex.Pattern;

import javax.annotation.Nullable;

import org.junit.Test;

public class StringEx
{
    public static class Tests extends TestBase
    {
        @Test
        public void testIsNullOrEmpty()
        {
            assertTrue(isNullOrEmpty(null));
            assertTrue(isNullOrEmpty(""));
            assertFalse(isNullOrEmpty(" "));
            assertFalse(isNullOrEmpty("hi"));
        }

        @Test
        public void testLeftElipsis()
        {
            // null values - length param has no effect
            assertEquals("[null]",leftElipsis(null,10));
            assertEquals("[null]",leftElipsis(new Object()
            {
                @Override
                @Nullable
                public String toString()
                {
                    return null;
                }
            },10));
            assertEquals("",leftElipsis("",10));
            assertEquals("apple",leftElipsis("apple",-1289));
            assertEquals("apple",leftElipsis("apple",4));
            assertEquals("apple",leftElipsis("apple",10));
            assertEquals("appleba...",leftElipsis("applebanana",10));
            assertEquals("app...",leftElipsis("applebanana",-3));
        }
    }

    /**
     * Return true if the string is null or has no characters in it
     */
    public static boolean isNullOrEmpty(@Nullable String s)
    {
        return (s == null) || (s.length() == 0);
    }

    /**
     * Return a left elipsis of the object in length characters.
     * @param object the object to stringify
     * @param length the mimumum length is 6
     */
    public static String leftElipsis(@Nullable Object object, int length)
    {
        String value;

        if (object == null)
        {
            value = "[null]";
        }
        else
        {
            value = object.toString();
            //noinspection ConstantConditions - might be null if the object was an extended object
            if (value == null)
            {
                value = "[null]";
            }
        }

        // leave room for at least 3 characters before the "..."
        if (length < 6)
        {
            length = 6;
        }

        if (value.length() <= length)
        {
            return value;
        }
        else
        {
            return value.substring(0,(length - 3)) + "...";
        }
    }

    /**
     * Split a string into a command line
     * @param commandLine the command line as one string
     * @return an array of strings of the command line
     */
    public static String[] parseCommandLine(String commandLine)
    {
        return Ensure.notNull(commandLine.split(" "));
    }

    /**
     * Split a string using the given deliminator
     * @param s the string to split
     * @param deliminator the deliminator character
     * @return a string array of the parts of s between the deliminators
     */
    public static String[] split(String s, char deliminator)
    {
        return split(s,Ensure.notNull(String.valueOf(deliminator)));
    }

    /**
     * Split a string using the given deliminator
     * @param s the string to split
     * @param deliminator the String that seperates the arguments in s
     * @return a string array of the parts of s between the deliminators
     */
    @SuppressWarnings("RegExpRedundantEscape")
    public static String[] split(String s, String deliminator)
    {
        return Ensure.notNull(s.split(Pattern.quote(deliminator)));
    }

    private StringEx()
    {

    }

}
