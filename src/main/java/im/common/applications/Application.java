/*
 * Runs a command-line program: parse fills the subclass's public fields marked Optional, first
 * with each default and then with the flags given, then execute runs and the process exits. Exit
 * code 0 means success. Exit code 1 follows a parse failure, a failed result or any throwable, and
 * the result is printed first.
 */
package im.common.applications;

import im.common.ProgramError;
import im.common.Result;

import java.lang.reflect.Field;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A program started from the command line. Flags are given as "--flag value" or "--flag=value".
 */
public abstract class Application
{
    public abstract Result execute();

    /**
     * Fills the application's Optional fields from the arguments, runs it and exits: 0 on success,
     * 1 when it failed or a flag is unknown
     */
    public static void start(Application application, String[] args)
    {
        // Every path through start ends in System.exit, so the method never returns to its caller.
        Result result;
        try
        {
            result = application.parse(args);
            if (result.wasSuccessful())
            {
                result = application.execute();
            }
        }
        catch (Throwable error)
        {
            // Any throwable, such as a NumberFormatException from an int flag, is printed and
            // turned into a failed result.
            error.printStackTrace();
            result = Result.failure("Exception " + error);
        }
        if (result.failed())
        {
            System.out.println(result);
            System.exit(1);
        }
        System.exit(0);
    }

    private Result parse(String[] args) throws IllegalAccessException
    {
        Map<String, Field> fields = new LinkedHashMap<>();
        // getFields returns public fields only, including inherited ones, so a non-public field
        // marked Optional is never filled.
        for (Field field : getClass().getFields())
        {
            Optional optional = field.getAnnotation(Optional.class);
            if (optional != null)
            {
                // Each field is keyed by its flag name and set to its default before any argument
                // is read. A flag that is not given keeps that default.
                fields.put(optional.flag(), field);
                set(field, optional.defaultValue());
            }
        }
        for (int i = 0; i < args.length; i++)
        {
            // One or two leading dashes are stripped, so "-port", "--port" and "--port=8080" all
            // name the flag "port".
            String argument = args[i].replaceFirst("^--?", "");
            // Splits at the first '=' only, so "--name=a=b" sets name to "a=b".
            String[] flagAndValue = argument.split("=", 2);
            Field field = fields.get(flagAndValue[0]);
            // Fails on an unknown flag, on an argument with no leading dash, or on a flag that has
            // no '=' and is the last argument. For example, ["--port", "8080"] passes and takes
            // "8080" as the next argument, while ["--port"] alone fails.
            if (field == null || !args[i].startsWith("-") || (flagAndValue.length == 1 && i + 1 == args.length))
            {
                printFlags(fields);
                return Result.failure("Unknown flag or missing value: " + args[i]);
            }
            set(field, flagAndValue.length == 2 ? flagAndValue[1] : args[++i]);
        }
        return Result.success();
    }

    private void set(Field field, String value) throws IllegalAccessException
    {
        // Only int and String fields are handled. An int value goes through Integer.parseInt, and
        // any other field type raises a ProgramError.
        if (field.getType() == int.class)
        {
            field.setInt(this, Integer.parseInt(value));
        }
        else if (field.getType() == String.class)
        {
            field.set(this, value);
        }
        else
        {
            throw ProgramError.withMessage("Unsupported flag type for %s", field.getName());
        }
    }

    private static void printFlags(Map<String, Field> fields)
    {
        System.out.println("Flags:");
        for (Field field : fields.values())
        {
            // The annotation is always present here, because only annotated fields were put in the
            // map.
            Optional optional = field.getAnnotation(Optional.class);
            System.out.println("  --" + optional.flag() + " <value>   " + optional.description() + " (default \"" + optional.defaultValue() + "\")");
        }
    }
}
