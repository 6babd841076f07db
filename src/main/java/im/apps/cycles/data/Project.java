/*
 * Holds one project's definition in plain public fields that are written to and read from JSON
 * stores. The definition has an id, a time, a display name, the trunk branch and a list of shadow
 * branches. The trunk carries its remote repository's fetch and push URLs, a build script and an
 * optional test script, and each shadow carries its own display name. ProjectList stores these
 * objects and moves GlobalTime past each project's time when it reads them.
 */
package im.apps.cycles.data;

import im.common.Unique;
import im.common.collections.ListEx;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

@SuppressWarnings("javadoc")
public class Project
	{
	public String id;
	public int time;
	public String displayName;
	public Trunk trunk;
	public List<Shadow> shadows;
	/**
	 * Where a mail goes when a trunk job ends; none when null.
	 */
	@Nullable public String notify;
	
	public static class Branch
		{
		public String branch;

		public Branch(String branch)
			{
			this.branch = branch;
			}
		}

	public static class Shadow extends Branch
		{
		public String displayName;

		public Shadow(String displayName, String branch)
			{
			super(branch);
			this.displayName = displayName;
			this.branch = branch;
			}
		}

	public static class Trunk extends Branch
		{
		public String buildScript;
		public RemoteRepository remoteRepository;
		/**
		 * Null when the project has no test script, as in the cyclestest sample.
		 */
		@Nullable public String testScript;

		public static class RemoteRepository
			{
			public String fetchUrl;
			public String pushUrl;

			public RemoteRepository(String fetchUrl, String pushUrl)
				{
				this.fetchUrl = fetchUrl;
				this.pushUrl = pushUrl;
				}
			}

		public Trunk(RemoteRepository repository, String branch, String buildScript, @Nullable String testScript)
			{
			super(branch);
			this.remoteRepository = repository;
			this.branch = branch;
			this.buildScript = buildScript;
			this.testScript = testScript;
			}
		}

	public Project(String id, int time, String displayName, Trunk trunk, List<Shadow> shadows)
		{
		this.id = id;
		this.time = time;
		this.displayName = displayName;
		this.trunk = trunk;
		this.shadows = shadows;
		}
	
	public static class Testing
		{
		public static Project create()
			{
			// Unique.id gives each call a new id; this sample has time 20, a trunk with both
			// scripts and one shadow branch.
			return new Project(Unique.id(), 20, "Blah",
					new Trunk(new Trunk.RemoteRepository("git://fetch", "git://push"), "master",
							"build.sh", "test.sh"),
					ListEx.from(new Shadow("Jane's branch", "jane")));
			}
		
		public static Project cyclestest()
			{
			return new Project(Unique.id(), 12, "Cycles test",
					new Trunk(new Trunk.RemoteRepository("git://git.example/exampleuser/cyclestest.git",
							"https://git.example/exampleuser/cyclestest.git"), "master", "build.bat", null),
					new ArrayList<Shadow>());
			}
		}
	}
