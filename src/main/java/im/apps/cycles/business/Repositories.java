/*
 * Finds or creates local git repositories under one root, one subdirectory per name. getOrCreate
 * opens an existing subdirectory and checks that its fetch and push URLs match, or clones the
 * fetch URL into a missing one and sets the push URL. The project overload uses the project id and
 * the trunk's remote URLs; the two-argument form uses one URL for both.
 */
package im.apps.cycles.business;

import im.apps.cycles.data.Project;
import im.common.git.Git;
import im.common.io.Filename;

public class Repositories
{
    public static Repositories create(Filename localRepositoryRoot)
    {
        return new Repositories(localRepositoryRoot);
    }

    private final Filename _localRepositoryRoot;

    private Repositories(Filename localRepositoryRoot)
    {
        // The root is created once, when the repositories object is built.
        _localRepositoryRoot = localRepositoryRoot.ensureDirectory();
    }

    private Git createNew(Filename localRepositoryDir, String fetchUrl, String pushUrl)
    {
        // Clones the fetchUrl and sets the pushUrl as the pushUrl
        Git git = Git.clone(fetchUrl, localRepositoryDir);
        git.assertConfig("remote.origin.pushurl", pushUrl);
        return git;
    }

    private Git getExisting(Filename localRepositoryDir, String fetchUrl, String pushUrl)
    {
        // Makes sure that the fetchUrl and pushUrl are the project's
        Git git = Git.open(localRepositoryDir.ensureDirectory());
        git.assertConfig("remote.origin.url", fetchUrl);
        git.assertConfig("remote.origin.pushurl", pushUrl);
        return git;
    }

    public Git getOrCreate(Project project)
    {
        return getOrCreate(project.id, project.trunk.remoteRepository.fetchUrl, project.trunk.remoteRepository.pushUrl);
    }

    public Git getOrCreate(String subdirName, String remoteUrl)
    {
        // For example getOrCreate("tools", url) fetches from and pushes to the same url.
        return getOrCreate(subdirName,remoteUrl,remoteUrl);
    }

    public Git getOrCreate(String subdirName, String fetchUrl, String pushUrl)
    {
        Filename localRepositoryDir = _localRepositoryRoot.slash(subdirName);
        // The choice rests only on whether the path exists, for example root/watched for a project
        // with id "watched".
        if (localRepositoryDir.exists()) {
            return getExisting(localRepositoryDir,fetchUrl,pushUrl);
        }
        else {
            return createNew(localRepositoryDir,fetchUrl,pushUrl);
        }
    }

}
