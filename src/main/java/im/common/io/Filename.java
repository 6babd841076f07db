package im.common.io;

import im.common.ProgramError;
import im.common.StringEx;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;

import javax.annotation.Nullable;

/**
 * A file or directory name, with the few operations done on it.
 */
public final class Filename
{
    private final File _file;

    public static Filename from(String path)
    {
        return new Filename(new File(path));
    }

    /**
     * Throws when the path is not an existing directory
     */
    public static Filename fromExistingDirectory(String path)
    {
        Filename result = from(path);
        if (!result._file.isDirectory())
        {
            throw ProgramError.withMessage("%s is not an existing directory", path);
        }
        return result;
    }

    /**
     * The path, or the fallback when the path is null or empty
     */
    public static Filename ifBlank(@Nullable String path, Filename fallback)
    {
        return StringEx.isNullOrEmpty(path) ? fallback : from(path);
    }

    private Filename(File file)
    {
        _file = file;
    }

    public Filename slash(String name)
    {
        return new Filename(new File(_file, name));
    }

    public String path()
    {
        return _file.getPath();
    }

    public String fullPath()
    {
        return _file.getAbsolutePath();
    }

    public boolean exists()
    {
        return _file.exists();
    }

    public boolean isFile()
    {
        return _file.isFile();
    }

    public boolean mkdir()
    {
        return _file.mkdir();
    }

    /**
     * Create the directory and its parents where missing; throws when it can't
     */
    public Filename ensureDirectory()
    {
        try
        {
            Files.createDirectories(_file.toPath());
            return this;
        }
        catch (IOException e)
        {
            throw ProgramError.withMessage("Unable to create directory %s: %s", fullPath(), e);
        }
    }

    public void write(String text)
    {
        write(text, StandardOpenOption.TRUNCATE_EXISTING);
    }

    public void append(String text)
    {
        write(text, StandardOpenOption.APPEND);
    }

    private void write(String text, StandardOpenOption option)
    {
        try
        {
            Files.write(_file.toPath(), text.getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE, StandardOpenOption.WRITE, option);
        }
        catch (IOException e)
        {
            throw ProgramError.insteadOf(e);
        }
    }

    /**
     * A new file to print to; each line is flushed as it is written
     */
    public PrintStream output()
    {
        try
        {
            return new PrintStream(new FileOutputStream(_file), true, "UTF-8");
        }
        catch (IOException e)
        {
            throw ProgramError.insteadOf(e);
        }
    }

    /**
     * A file URL, as git takes to clone from
     */
    public String asUrlString()
    {
        return _file.getAbsoluteFile().toPath().toUri().toString();
    }

    @Override
    public String toString()
    {
        return path();
    }
}
