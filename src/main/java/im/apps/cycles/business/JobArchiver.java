package im.apps.cycles.business;

import im.apps.cycles.data.JobsList;
import im.common.ProgramError;
import im.common.io.Filename;
import im.common.json.Json;
import im.common.testing.TemporaryDirectory;
import im.common.testing.TestBase;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * Moves finished jobs' records out of the jobs directory into the archive. The record with the
 * highest job number stays, so the jobs list goes on numbering past it and no later job takes an
 * archived job's number (its log file is named by that number).
 */
public class JobArchiver
{
    public static class Tests extends TestBase
    {
        @Test
        public void testFinishedJobsAreArchivedAndNumbersGoOn()
        {
            try (TemporaryDirectory temp = TemporaryDirectory.create())
            {
                Filename jobsDir = temp.path().slash("job");
                JobsList list = JobsList.open(GlobalTime.create(), jobsDir);
                JobsList.Testing.addWaitingTo(list);
                JobsList.Testing.addJobTo(list);
                JobsList.Testing.addJobTo(list);

                runUsing(jobsDir, temp.path().slash("archive").ensureDirectory());
                // The waiting job and the highest numbered one stay; job 2 is archived.
                JobsList reopened = JobsList.open(GlobalTime.create(), jobsDir);
                assertEquals(2, reopened.count());
                assertTrue(temp.path().slash("archive").slash("2.jobs").isFile());
                assertEquals(4, reopened.add("next").id);
            }
        }
    }

    public static void runUsing(Filename jobsDir, Filename archiveDir)
    {
        List<Path> finished = new ArrayList<>();
        Path highest = null;
        int highestId = 0;
        try (DirectoryStream<Path> records = Files.newDirectoryStream(Paths.get(jobsDir.path()), "*.jobs"))
        {
            for (Path record : records)
            {
                JobsList.Entry entry = Json.decode(new String(Files.readAllBytes(record), StandardCharsets.UTF_8), JobsList.Entry.class);
                if (entry.finished != null)
                {
                    finished.add(record);
                }
                if (highest == null || entry.id > highestId)
                {
                    highest = record;
                    highestId = entry.id;
                }
            }
            finished.remove(highest);
            for (Path record : finished)
            {
                Files.move(record, Paths.get(archiveDir.path()).resolve(record.getFileName()));
            }
        }
        catch (IOException e)
        {
            throw ProgramError.insteadOf(e);
        }
    }
}
