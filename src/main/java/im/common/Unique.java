/*
 * Makes random identifiers from java.util.UUID.
 */
package im.common;

import java.util.UUID;

public final class Unique
{
    public static String id()
    {
        // Produces the standard 36-character text form of a random UUID.
        return Ensure.notNull(UUID.randomUUID().toString());
    }

    private Unique()
    {
    }
}
