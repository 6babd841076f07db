/*
 * Gives access to project definitions held in one DataStore and to per-branch status records held
 * in a second, and publishes dirty-branch notifications. Projects are read through a Lazy built in
 * the constructor: the observable it creates reads the store's values and moves the shared
 * GlobalTime past each project's time as it reads them. markDirtyTrunk and markDirtyShadow push
 * events into a subject, and dirtyProjects hands them to subscribers on the thread pool. Status
 * records are keyed by project id and branch, apart from the projects.
 */
package im.apps.cycles.data;

import im.apps.cycles.business.GlobalTime;
import im.common.Lazy;
import im.common.datastore.DataStore;
import im.common.datastore.DataStoreInDirectory;
import im.common.datastore.DataStoreInMemory;
import im.common.functions.Actions;
import im.common.io.Filename;
import im.common.rx.Observable;
import im.common.rx.Scheduler;
import im.common.rx.Subject;
import im.common.testing.TemporaryDirectory;
import im.common.testing.TestBase;

import java.util.List;

import javax.annotation.Nullable;

import org.junit.Test;

/**
 * The list of projects that are stored in the json.
 */
@SuppressWarnings("javadoc")
public class ProjectList
	{
	public static class Testing
		{
		public static ProjectList create()
			{
			return create(GlobalTime.create());
			}

		public static ProjectList create(GlobalTime time)
			{
			// Writes one project file, 1001.project, into a fresh temporary directory; the JSON
			// has some unquoted keys and time as a string, and testTestObject expects every field
			// read back.
			TemporaryDirectory directory = TemporaryDirectory.create();
			directory.write("1001.project",
					"{\n"
							+ "    \"id\": \"1001\",\n"
							+ "    \"time\": \"21\",\n"
							+ "    \"displayName\": \"Cycles Test\",\n"
							+ "\n"
							+ "    \"trunk\": {\n"
							+ "        \"remoteRepository\": {\r\n" +
							"            fetchUrl: \"git://git.example/exampleuser/cyclestest.git\",\n"
							+ "            pushUrl: \"https://git.example/exampleuser/cyclestest.git\"\n"
							+ "        },\n"
							+ "        \"branch\": \"master\",\n"
							+ "        \"buildScript\": \"build.bat\",\n"
							+ "        \"testScript\": \"test.bat\"\n"
							+ "    },\n"
							+ "    shadows: [{\n"
							+ "        \"displayName\": \"Cycles Test - shadow fred\",\n"
							+ "        \"branch\": \"fred\"\n"
							+ "    }]\n"
							+ "}");

			// Statuses go to an in-memory store, so only the project lives on disk.
			DataStore projectStore = DataStoreInDirectory.inTemp(directory, "project");
			return new ProjectList(projectStore, DataStoreInMemory.create(), time);
			}
		}

	public static ProjectList open(GlobalTime time, Filename projectDir, Filename projectStatusDir)
		{
		// Projects and statuses can live in separate directories; the "project" and "status" names
		// set the file suffix, as the 1001.project and 1001.master.status files in the tests show.
		return open(time, DataStoreInDirectory.in(projectDir, "project"),
				DataStoreInDirectory.in(projectStatusDir, "status"));
		}

	public static ProjectList open(GlobalTime time, DataStore store, DataStore statusStore)
		{
		return new ProjectList(store, statusStore, time);
		}

	private final Subject<ProjectDirtyNotification> _dirtyProjects = Subject.create();
	private final DataStore _dataStore;
	private final DataStore _statusDataStore;
	private final GlobalTime _time;

	/**
	 * Wraps the store read in a Lazy, so the read and the time adjustment come from allProjects
	 * rather than running in the constructor.
	 */
	private Lazy<Observable<Project>> _projects;

	private ProjectList(DataStore dataStore, DataStore statusDataStore, GlobalTime time)
		{
		_dataStore = dataStore;
		_statusDataStore = statusDataStore;
		_time = time;
		final Actions.Action1<Project> adjustTime = new Actions.Action1<Project>()
			{
				@Override
				public void run(Project p)
					{
					// Keeps the ticks handed out later above every loaded project's time.
					_time.movePast(p.time);
					}
			};
		_projects = new Lazy<Observable<Project>>()
			{
				@Override
				protected Observable<Project> create()
					{
					return _dataStore.valuesAs(Project.class)
									.touch(adjustTime)
									.toObservable();
					}
			};
		}

	public void add(Project projectJson)
		{
		// Keyed by the project id.
		_dataStore.set(projectJson.id, projectJson);
		}

	public Observable<Project> allProjects()
		{
		return _projects.value();
		}

	public Observable<ProjectDirtyNotification> dirtyProjects()
		{
		// Each call wraps the subject with observeOn, so subscribers run on thread-pool threads
		// rather than on the thread that calls markDirtyTrunk or markDirtyShadow.
		return _dirtyProjects.observeOn(Scheduler.threadPool);
		}

	public void markDirtyShadow(Project project, String shadowName)
		{
		_dirtyProjects.onNext(ProjectDirtyNotification.shadow(project, shadowName));
		}

	public void markDirtyTrunk(Project project)
		{
		_dirtyProjects.onNext(ProjectDirtyNotification.trunk(project));
		}

	public @Nullable ProjectBranchStatus projectBranchStatus(Project project, String branch)
		{
		// The key is the project id, a dot and the branch; for example, 1001 and master give
		// 1001.master. Returns null when no record is found.
		return _statusDataStore.find(project.id + "." + branch, ProjectBranchStatus.class);
		}

	public void setProjectBranchStatus(ProjectBranchStatus status)
		{
		_statusDataStore.set(status.projectId + "." + status.branch, status);
		}

	public @Nullable ProjectBranchStatus statusTrunk(Project project)
		{
		// Looks up the status of the branch named by the project's trunk.
		return projectBranchStatus(project, project.trunk.branch);
		}

	public GlobalTime time()
		{
		return _time;
		}

	static public class Tests extends TestBase
		{
		@Test
		public void testAdd()
			{
			DataStore projectsStore = DataStoreInMemory.create();
			DataStore statusStore = DataStoreInMemory.create();
			// A second list over the same stores must read back what the first one wrote, field by
			// field.
			ProjectList write = ProjectList.open(GlobalTime.create(), projectsStore, statusStore);
			write.add(Project.Testing.create());

			ProjectList list = ProjectList.open(GlobalTime.create(), projectsStore, statusStore);
			List<Project> projects = list.allProjects().toList();
			assertEquals(1, projects.size());
			Project p = projects.get(0);
			assertTrue(p.id.length() > 0);
			assertEquals("Blah", p.displayName);
			assertEquals("git://fetch", p.trunk.remoteRepository.fetchUrl);
			assertEquals("git://push", p.trunk.remoteRepository.pushUrl);
			assertEquals("master", p.trunk.branch);
			assertEquals("build.sh", p.trunk.buildScript);
			assertEquals("test.sh", p.trunk.testScript);

			assertEquals(1, p.shadows.size());
			Project.Shadow shadow = p.shadows.get(0);
			assertEquals("jane", shadow.branch);
			assertEquals("Jane's branch", shadow.displayName);
			}

		@Test
		public void testStatusIsKeptInTheStatusDirectory()
			{
			try (TemporaryDirectory projectDir = TemporaryDirectory.create(); TemporaryDirectory statusDir = TemporaryDirectory.create())
				{
				ProjectList list = ProjectList.open(GlobalTime.create(), projectDir.path(), statusDir.path());
				list.setProjectBranchStatus(new ProjectBranchStatus("1001", "master", "abc", true));
				// The status file must land only in the status directory.
				assertTrue(statusDir.path().slash("1001.master.status").exists());
				assertFalse(projectDir.path().slash("1001.master.status").exists());
				}
			}

		@Test
		public void testTestObject()
			{
			ProjectList list = Testing.create();
			List<Project> projects = list.allProjects().toList();
			assertEquals(1, projects.size());
			Project p = projects.get(0);
			assertEquals("1001", p.id);
			assertEquals("Cycles Test", p.displayName);
			assertEquals("git://git.example/exampleuser/cyclestest.git", p.trunk.remoteRepository.fetchUrl);
			assertEquals("https://git.example/exampleuser/cyclestest.git", p.trunk.remoteRepository.pushUrl);
			assertEquals("master", p.trunk.branch);
			assertEquals("build.bat", p.trunk.buildScript);
			assertEquals("test.bat", p.trunk.testScript);

			assertEquals(1, p.shadows.size());
			Project.Shadow shadow = p.shadows.get(0);
			assertEquals("Cycles Test - shadow fred", shadow.displayName);
			assertEquals("fred", shadow.branch);
			}
		}
	}
