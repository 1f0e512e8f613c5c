package unnamed;

public final class Pose
{
	public int[] values;
	public int count;

	public Pose(int count)
	{
		this.count = count;
		values = new int[count];
	}
}
