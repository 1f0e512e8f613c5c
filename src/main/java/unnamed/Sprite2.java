package unnamed;

public final class Sprite2
{
	public int[] ids;
	public int[] offsetX;
	public int[] offsetY;
	public int[] widths;
	public int[] heights;
	public int count;
	public Box hitBox;
	public Box attackBox;
	public boolean hasHitBox;

	public Sprite2(int count)
	{
		this.count = count;
		ids = new int[count];
		offsetX = new int[count];
		offsetY = new int[count];
		widths = new int[count];
		heights = new int[count];
		hitBox = new Box(0, -20, 15, 15);
		attackBox = new Box(-3, -25, 20, 20);
		hasHitBox = false;
	}
}
