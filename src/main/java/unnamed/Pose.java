/*
 * Holds one pose as count ids, which SpriteSet reads as shorts.
 */
package unnamed;

public final class Pose
{
	public int[] ids;
	public int count;

	public Pose(int count)
	{
		this.count = count;
		ids = new int[count];
	}
}
