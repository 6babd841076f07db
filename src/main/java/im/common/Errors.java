package im.common;

public final class Errors
{
    /**
     * Log the error and carry on: this never throws
     */
    public static void handleSilently(Throwable throwable, String message)
    {
        try
        {
            Log.error(throwable, message);
        }
        catch (Throwable ignored)
        {
            // nothing more can be done
        }
    }

    private Errors()
    {
    }
}
