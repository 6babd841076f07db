/*
 * Keeps the list of build jobs and mirrors each one into a DataStore under its job number. Each
 * job is an Entry holding the job number, a name, and added, started and finished times. Opening
 * loads every stored entry, moves the shared GlobalTime past each entry's tick, and sets the next
 * job number above the highest id loaded. A job changes state only by replacement: start and
 * finish remove the exact Entry instance and add a new one with the same id, a fresh tick and one
 * more timestamp. Because the replacement gets a fresh tick, jobsSince reports the change. All
 * access to the list goes through one lock, and snapshot hands out copies.
 */
package im.apps.cycles.data;

import im.apps.cycles.business.CyclesController;
import im.apps.cycles.business.GlobalTime;
import im.apps.cycles.business.JobStarter;
import im.common.NonNullByDefault;
import im.common.ProgramError;
import im.common.Threads;
import im.common.collections.ListEx;
import im.common.datastore.DataStore;
import im.common.datastore.DataStoreInDirectory;
import im.common.datastore.DataStoreInMemoryJson;
import im.common.functions.Actions;
import im.common.io.Filename;
import im.common.json.Json;
import im.common.rx.ObserverBase;
import im.common.testing.TemporaryDirectory;
import im.common.testing.TestBase;
import im.common.time.Clock;
import im.common.time.DateTime;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.annotation.Nullable;

import org.junit.Test;

@SuppressWarnings("javadoc")
public class JobsList
	{
	public static JobsList open(GlobalTime time, Filename jobsDir)
		{
		// Entries are kept in the given directory under the "jobs" name; testPersistence reopens
		// the same directory and finds what an earlier instance wrote.
		return new JobsList(DataStoreInDirectory.in(jobsDir, "jobs"), time);
		}

	public class Entry
		{
		public final DateTime added;
		@Nullable public final DateTime started;
		@Nullable public final DateTime finished;
		public final int id; // The id is retained when finishing the job
		public final String name;
		/**
		 * GlobalTime tick at which this version of the entry was written; a started or finished
		 * replacement gets a new tick while the id stays the same.
		 */
		public final int time;

		public Entry(int tick, int id, String name, DateTime added, @Nullable DateTime started,
				@Nullable DateTime finished)
			{
			time = tick;
			this.id = id;
			this.name = name;
			this.added = added;
			this.started = started;
			this.finished = finished;
			}

		public String toJson()
			{
			// testToJson expects a null started time to be left out of the output.
			return Json.encode(this);
			}

		@Override
		public String toString()
			{
			return name;
			}
		}

	private final Object _lockObject = new Object();
	/**
	 * Starts at 1 and, after loading, is one above the largest stored id; for example, stored ids
	 * 1 and 7 give 8.
	 */
	private int _nextJobNumber;
	private final DataStore _store;
	private final GlobalTime _time;
	private List<Entry> _underlying;

	private JobsList(DataStore store, GlobalTime time)
		{
		synchronized (_lockObject)
			{
			_store = store;
			_time = time;
			_underlying = new ArrayList<>();
			_nextJobNumber = 1;
			store.valuesAs(Entry.class).each(new Actions.Action1<Entry>()
				{
					@Override
					public void run(Entry job)
						{
						// Moving time past every stored tick keeps the ticks handed out later
						// above those of all loaded entries, which jobsSince and latest compare
						// against.
						time.movePast(job.time);
						_nextJobNumber = Math.max(job.id + 1, _nextJobNumber);
						_underlying.add(job);
						}
				});
			}
		}

	public Entry add(String name)
		{
		// A new job is waiting: neither started nor finished.
		return add(name, Clock.now(), null, null);
		}

	private Entry add(String name, DateTime added, @Nullable DateTime started, @Nullable DateTime finished)
		{
		synchronized (_lockObject)
			{
			// The number is read and incremented under the lock, so concurrent adds never share an
			// id; the nested add takes the same lock again, which Java's reentrant monitors allow.
			return add(name, _nextJobNumber++, added, started, finished);
			}
		}
	
	private Entry add(String name, int jobNumber, DateTime added, @Nullable DateTime started, @Nullable DateTime finished)
		{
		synchronized (_lockObject)
			{
			Entry job = new Entry(_time.tick(), jobNumber, name, added, started, finished);
			_underlying.add(job);
			// Stored under the job id, the same key that a started or finished replacement of this
			// entry reuses.
			_store.set(job.id, job);
			return job;
			}
		}

	public int count()
		{
		synchronized (_lockObject)
			{
			return _underlying.size();
			}
		}

	public int currentTime()
		{
		return _time.peek();
		}

	/**
	 * Only a started, unfinished entry may be finished; the checks on its fields run before taking
	 * the lock.
	 */
	public Entry finish(Entry original)
		{
		if (original.finished != null)
			throw ProgramError.withMessage("Entry %s was already finished", original);
		if (original.started == null)
			throw ProgramError.withMessage("Entry %s has not been started", original);
		synchronized (_lockObject)
			{
			// Entry does not override equals, so this removes only this exact instance. A stale copy
			// is no longer in the list: it was finished already.
			if (!_underlying.remove(original))
				throw ProgramError.withMessage("Entry %s was already finished", original);
			// Keeps the name, id, added and started times; only the finished time takes the
			// current clock.
			return add(original.name, original.id, original.added, original.started, Clock.now());
			}
		}

	public List<Entry> jobsSince(int time)
		{
		List<Entry> result = new ArrayList<>();
		synchronized (_lockObject)
			{
			for (Entry entry : _underlying)
				{
				// Strictly greater, so passing a currentTime value read before a change returns
				// that change but no entry written at or before that tick.
				if (entry.time > time)
					result.add(entry);
				}
			return result;
			}
		}

	public Entry latest()
		{
		synchronized (_lockObject)
			{
			Entry bestValue = null;
			// Starting from 0 means only entries with a tick above zero can be chosen; if none
			// qualifies, including on an empty list, it throws.
			int bestTime = 0;
			for (Entry entry : _underlying)
				{
				if (entry.time > bestTime)
					{
					bestTime = entry.time;
					bestValue = entry;
					}
				}
			if (bestValue == null)
				throw ProgramError.withMessage("no jobs were found");
			return bestValue;
			}
		}

	/**
	 * A job that an earlier run left waiting or running is finished and built again.
	 */
	public void restartAnythingThatWasInProgress(JobStarter starter)
		{
		// Iterates over a copy because start and finish replace entries in the live list during
		// the loop.
		for (Entry entry : snapshot())
			{
			if (entry.finished == null)
				{
				// A waiting entry is started first so that finish, which demands a start time,
				// accepts it; an entry already in progress is finished directly.
				finish(entry.started == null ? start(entry) : entry);
				starter.rebuild(entry.name);
				}
			}
		}

	public List<Entry> snapshot()
		{
		synchronized (_lockObject)
			{
			return new ArrayList<>(_underlying);
			}
		}

	public Entry start(Entry original)
		{
		// As in finish, this check on the passed instance runs before taking the lock.
		if (original.started != null)
			throw ProgramError.withMessage("Entry %s was already started", original);
		synchronized (_lockObject)
			{
			// A stale copy is no longer in the list: it was started already.
			if (!_underlying.remove(original))
				throw ProgramError.withMessage("Entry %s was already started", original);
			// The finished time is passed through unchanged from the original.
			return add(original.name, original.id, original.added, Clock.now(), original.finished);
			}
		}

	public GlobalTime time()
		{
		return _time;
		}

	@NonNullByDefault
	public static class Testing
		{
		/**
		 * Adds a completed sample job that was added 300 seconds ago, started 200 seconds ago and
		 * finished 100 seconds ago.
		 */
		public static Entry addJobTo(JobsList list)
			{
			return list.add("testJob", Clock.secondsAgo(300), Clock.secondsAgo(200), Clock.secondsAgo(100));
			}

		public static Entry addWaitingTo(JobsList list)
			{
			return list.add("testJob", Clock.secondsAgo(300), null, null);
			}

		public static JobsList create()
			{
			return create(GlobalTime.create());
			}

		public static JobsList create(CyclesController controller)
			{
			return create(controller.time());
			}

		public static JobsList create(GlobalTime time)
			{
			// Uses an in-memory store, so nothing reaches disk; the three sample entries get ids
			// 1, 2 and 3 and cover the completed, in-progress and waiting states.
			JobsList result = new JobsList(DataStoreInMemoryJson.create(), time);
			result.add("something completed", Clock.secondsAgo(1000), Clock.secondsAgo(400), Clock.secondsAgo(200));
			result.add("something in progress", Clock.secondsAgo(600), Clock.secondsAgo(500), null);
			result.add("something waiting", Clock.secondsAgo(200), null, null);
			return result;
			}
		}

	static public class Tests extends TestBase
		{
		@Test
		public void testJobsSinceTime()
			{
			JobsList list = Testing.create();
			// Read before the add so that only the new entry's tick lies above it.
			int before = list.currentTime();
			Testing.addJobTo(list);
			List<Entry> changes = list.jobsSince(before);
			assertEquals(1, changes.size());
			}

		@Test
		public void testJsonList()
			{
			JobsList list = Testing.create();
			String s = Json.encode(list.jobsSince(0));
			System.out.println(s);
			assertStartsWith("[", s);
			}

		@Test
		public void testPersistence() throws Exception
			{
			try (TemporaryDirectory temp = TemporaryDirectory.create())
				{
				JobsList list = JobsList.open(GlobalTime.create(), temp.path());
				Testing.addJobTo(list);

				// A second list over the same directory must load the entry that the first list
				// wrote.
				JobsList list2 = JobsList.open(GlobalTime.create(), temp.path());
				assertEquals(1, list2.count());
				}
			}

		@Test
		public void testRestartAnythingThatWasInProgress()
			{
			CyclesController controller = CyclesController.Testing.create();
			ProjectList projects = ProjectList.Testing.create(controller.time());
			JobsList list = Testing.create(controller);
			// Named after the sample project, as a job that an earlier run left waiting.
			Entry stale = list.add("Cycles Test");
			// Notifications arrive on thread-pool threads, hence a thread-safe list.
			final List<String> rebuilt = new CopyOnWriteArrayList<>();
			projects.dirtyProjects().subscribe(new ObserverBase<ProjectDirtyNotification>()
				{
					@Override
					public void onNext(ProjectDirtyNotification notification)
						{
						rebuilt.add(notification.project.id);
						}
				});
			try (JobStarter starter = JobStarter.createWith(controller.configuration(), controller, projects, list))
				{
				list.restartAnythingThatWasInProgress(starter);
				}
			// Every entry with an id up to the stale job, the sample ones included, must be
			// finished afterwards.
			for (Entry e : list.snapshot())
				{
				if (e.id <= stale.id)
					assertNotNull("check " + e.name + " is finished", e.finished);
				}
			// dirtyProjects delivers on a thread pool, so the test waits before checking; it
			// expects a notification for project 1001 only.
			Threads.sleep(500);
			assertEquals(ListEx.from("1001"), rebuilt);
			}

		@Test
		public void testTestJobsList()
			{
			JobsList list = Testing.create();
			boolean foundWaiting = false;
			boolean foundCompleted = false;
			boolean foundInProgress = false;
			for (Entry e : list.snapshot())
				{
				if (e.started == null)
					{
					foundWaiting = true;
					}
				else if (e.finished == null)
					{
					foundInProgress = true;
					}
				else
					{
					foundCompleted = true;
					}
				}
			assertTrue("check found waiting", foundWaiting);
			assertTrue("check found completed", foundCompleted);
			assertTrue("check found in progress", foundInProgress);
			}

		@Test
		public void testToJson()
			{
			JobsList list = Testing.create();
			Entry started = Testing.addJobTo(list);
			assertContains("started", started.toJson());
			Entry waiting = Testing.addWaitingTo(list);
			assertDoesNotContain("started", waiting.toJson());
			System.out.println(started.toJson());
			}

		@Test
		public void testUpdatingAJob()
			{
			JobsList list = Testing.create();
			Entry once = Testing.addWaitingTo(list);
			int count = list.snapshot().size();
			// start replaces the entry, so the count is unchanged while the old instance leaves
			// the list.
			Entry twice = list.start(once);
			List<Entry> finalList = list.snapshot();
			assertEquals(count, finalList.size());
			assertContains(twice, finalList);
			assertDoesNotContain(once, finalList);
			}
		}
	}
