/*
 * Extends JUnit's Assert with checks for string starts, ends and parts, list membership and a
 * Result's success, each failing with a message that shows the actual value.
 */
package im.common.testing;

import im.common.Result;

import java.util.List;

import org.junit.Assert;

/**
 * JUnit's asserts and a few more.
 */
public abstract class TestBase extends Assert
{
    public static void assertStartsWith(String prefix, String actual)
    {
        // Both strings are quoted in the message, so leading or trailing spaces and empty values
        // show up in a failure.
        assertTrue("expected \"" + actual + "\" to start with \"" + prefix + "\"", actual.startsWith(prefix));
    }

    public static void assertEndsWith(String suffix, String actual)
    {
        assertTrue("expected \"" + actual + "\" to end with \"" + suffix + "\"", actual.endsWith(suffix));
    }

    public static void assertContains(String part, String actual)
    {
        assertTrue("expected \"" + actual + "\" to contain \"" + part + "\"", actual.contains(part));
    }

    public static void assertDoesNotContain(String part, String actual)
    {
        assertFalse("expected \"" + actual + "\" not to contain \"" + part + "\"", actual.contains(part));
    }

    /**
     * List contains goes by equals, so an equal item matches even if it is a different instance.
     */
    public static <T> void assertContains(T item, List<T> actual)
    {
        assertTrue("expected the list to contain " + item, actual.contains(item));
    }

    public static <T> void assertDoesNotContain(T item, List<T> actual)
    {
        assertFalse("expected the list not to contain " + item, actual.contains(item));
    }

    public static void assertSuccess(Result result)
    {
        // The result's toString goes into the message so that a failure shows why.
        assertTrue("expected success: " + result, result.wasSuccessful());
    }
}
