/*
 * Keeps each value as a JSON file named key.name in one directory, creating the directory when the
 * store is opened. set and find lock the store instance. valuesAs returns a sequence that lists
 * the matching files again on every walk and reads each one as it goes.
 */
package im.common.datastore;

import im.common.ProgramError;
import im.common.collections.Sequence;
import im.common.functions.Actions;
import im.common.io.Filename;
import im.common.json.Json;
import im.common.testing.TemporaryDirectory;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.annotation.Nullable;

/**
 * One JSON file a key, named "key.name" in the directory.
 */
public class DataStoreInDirectory extends DataStore
{
    private final Filename _directory;
    private final String _name;

    public static DataStoreInDirectory in(Filename directory, String name)
    {
        // Ensures the directory exists, so a later set can write into it.
        return new DataStoreInDirectory(directory.ensureDirectory(), name);
    }

    public static DataStoreInDirectory inTemp(TemporaryDirectory directory, String name)
    {
        return in(directory.path(), name);
    }

    private DataStoreInDirectory(Filename directory, String name)
    {
        _directory = directory;
        _name = name;
    }

    private Filename fileFor(String key)
    {
        // For example, key "3" in a store named "jobs" maps to the file 3.jobs.
        return _directory.slash(key + "." + _name);
    }

    @Override
    public synchronized void set(String key, Object value)
    {
        fileFor(key).write(Json.encode(value));
    }

    @Override
    @Nullable
    public synchronized <T> T find(String key, Class<T> type)
    {
        Filename file = fileFor(key);
        // A key with no file gives null instead of an error.
        return file.isFile() ? read(Paths.get(file.path()), type) : null;
    }

    @Override
    public <T> Sequence<T> valuesAs(final Class<T> type)
    {
        return new Sequence<T>()
        {
            @Override
            public void each(Actions.Action1<T> action)
            {
                // The glob matches every file that ends in the store's suffix. The order is
                // whatever the directory stream gives, and each walk takes no lock on the store.
                try (DirectoryStream<Path> files = Files.newDirectoryStream(Paths.get(_directory.path()), "*." + _name))
                {
                    for (Path file : files)
                    {
                        action.run(read(file, type));
                    }
                }
                catch (IOException e)
                {
                    throw ProgramError.insteadOf(e);
                }
            }
        };
    }

    private static <T> T read(Path file, Class<T> type)
    {
        try
        {
            // The file is decoded as UTF-8 text. An IOException becomes a ProgramError.
            return Json.decode(new String(Files.readAllBytes(file), StandardCharsets.UTF_8), type);
        }
        catch (IOException e)
        {
            throw ProgramError.insteadOf(e);
        }
    }
}
