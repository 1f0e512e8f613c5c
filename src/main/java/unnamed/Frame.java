/*
 * Holds one animation frame as parallel per-part arrays of length count, plus a hit box and an
 * attack box that start with fixed default sizes.
 */
package unnamed;

public final class Frame
{
	public int[] groups;
	public int[] boxIndexes;
	public int[] transforms;
	public int[] offsetX;
	public int[] offsetY;
	public int count;
	public Box hitBox;
	public Box attackBox;
	public boolean hasHitBox;

	public Frame(int count)
	{
		this.count = count;
		groups = new int[count];
		boxIndexes = new int[count];
		transforms = new int[count];
		offsetX = new int[count];
		offsetY = new int[count];
		hitBox = new Box(0, -20, 15, 15);
		attackBox = new Box(-3, -25, 20, 20);
		// SpriteSet overwrites hitBox only when this flag is read as true, so a false flag keeps
		// the default box.
		hasHitBox = false;
	}
}
