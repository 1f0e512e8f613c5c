/*
 * Mutable rectangle holding integer position and size, stored without any validation.
 */
package unnamed;

public final class Box
{
	public int x, y, w, h;

	public Box()
	{
	}

	public Box(int x, int y, int w, int h)
	{
		this.x = x;
		this.y = y;
		this.w = w;
		this.h = h;
	}
}
