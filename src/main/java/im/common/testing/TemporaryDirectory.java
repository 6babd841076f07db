/*
 * Gives a test a directory that exists once it is made and is deleted with all its contents on
 * close. create builds a name under the temp location from the application name and a Unique id,
 * use readies any path, and createWith fills a new directory with files through write.
 */
package im.common.testing;

import im.common.Disposable;
import im.common.Habitat;
import im.common.ProgramError;
import im.common.Unique;
import im.common.io.Filename;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

/**
 * A directory for a test; closing it deletes it and all it holds.
 */
public class TemporaryDirectory implements Disposable
{
    private final Filename _path;

    public static TemporaryDirectory create()
    {
        return use(Habitat.temp().slash(Habitat.applicationName() + "-" + Unique.id()).path());
    }

    /**
     * A new directory holding a file for each name and content pair
     */
    public static TemporaryDirectory createWith(String... namesAndContents)
    {
        TemporaryDirectory directory = create();
        // Arguments are read in name and content pairs; a last name with no content is skipped.
        // For example, ("a.txt", "x", "b.txt") writes only a.txt.
        for (int i = 0; i + 1 < namesAndContents.length; i += 2)
        {
            directory.write(namesAndContents[i], namesAndContents[i + 1]);
        }
        return directory;
    }

    /**
     * The directory at the path, created where missing
     */
    public static TemporaryDirectory use(String path)
    {
        // Existing directories are kept as they are, and closing will delete them too.
        return new TemporaryDirectory(Filename.from(path).ensureDirectory());
    }

    private TemporaryDirectory(Filename path)
    {
        _path = path;
    }

    public Filename path()
    {
        return _path;
    }

    public void write(String name, String content)
    {
        // Replaces the contents of a file that already exists rather than adding to them.
        _path.slash(name).write(content);
    }

    @Override
    public void close()
    {
        try (Stream<Path> paths = Files.walk(new File(_path.path()).toPath()))
        {
            // Reverse order puts each child before its parent, so a directory is already empty
            // when its delete is reached; delete's false result for a failure is not checked.
            paths.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
        }
        catch (IOException e)
        {
            throw ProgramError.insteadOf(e);
        }
    }

    @Override
    public String toString()
    {
        return _path.fullPath();
    }
}
