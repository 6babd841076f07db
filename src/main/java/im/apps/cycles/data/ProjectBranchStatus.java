/*
 * Records a commit reference and a boolean status for one project branch; ProjectList stores it
 * under the key projectId.branch.
 */
package im.apps.cycles.data;

@SuppressWarnings("javadoc")
public class ProjectBranchStatus
	{
	public String branch;
	public String commitRef;
	public String projectId;
	public boolean status;

	public ProjectBranchStatus(String projectId, String branch, String commitRef, boolean status)
		{
		this.projectId = projectId;
		this.branch = branch;
		this.commitRef = commitRef;
		this.status = status;
		}
	}
