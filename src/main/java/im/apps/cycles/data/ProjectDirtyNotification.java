/*
 * Immutable event naming a project whose trunk or one named shadow branch is marked dirty. The
 * factory methods set isTrunk, and a trunk event carries an empty shadowName.
 */
package im.apps.cycles.data;

@SuppressWarnings("javadoc")
public class ProjectDirtyNotification
	{
	public final boolean isTrunk;
	public final Project project;
	public final String shadowName;

	public static ProjectDirtyNotification shadow(Project project, String shadowName)
		{
		return new ProjectDirtyNotification(project, false, shadowName);
		}

	public static ProjectDirtyNotification trunk(Project project)
		{
		return new ProjectDirtyNotification(project, true, "");
		}

	private ProjectDirtyNotification(Project project, boolean isTrunk, String shadowName)
		{
		this.project = project;
		this.isTrunk = isTrunk;
		this.shadowName = shadowName;
		}
	}
