package im.common;

import javax.annotation.Nullable;

public final class Ensure
{
    /**
     * Return the value, or throw a ProgramError when it is null
     */
    public static <T> T notNull(@Nullable T value)
    {
        if (value == null)
        {
            throw new ProgramError("A value was null");
        }
        return value;
    }

    /**
     * Return the value, or throw a ProgramError naming it when it is null or only white space
     */
    public static String notBlank(String name, @Nullable String value)
    {
        if (value == null || value.trim().length() == 0)
        {
            throw ProgramError.withMessage("%s is blank", name);
        }
        return value;
    }

    private Ensure()
    {
    }
}
