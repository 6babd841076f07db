/*
 * Wraps failures that the code treats as unexpected in one unchecked exception type, made through
 * a message, a formatted message or a wrapped cause.
 */
package im.common;

/**
 * An error in the program itself: something that should never happen.
 */
public class ProgramError extends RuntimeException
{
    public ProgramError(String message)
    {
        super(message);
    }

    private ProgramError(String message, Throwable cause)
    {
        super(message, cause);
    }

    public static ProgramError withMessage(String format, Object... args)
    {
        // With no arguments the format is used as it stands. For example, "100%" stays "100%" and
        // is never passed through String.format.
        return new ProgramError(args.length == 0 ? format : String.format(format, args));
    }

    public static ProgramError notImplementedYet()
    {
        return new ProgramError("Not implemented yet");
    }

    public static ProgramError insteadOf(Throwable cause)
    {
        // The message is the cause's toString, meaning its class name and message, and the cause
        // is kept for the stack trace.
        return new ProgramError(String.valueOf(cause), cause);
    }
}
