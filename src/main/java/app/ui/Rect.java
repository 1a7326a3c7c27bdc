/*
 * Holds a position and size and supports hit tests and moves; the two-argument constructor leaves
 * width and height at zero.
 */
package app.ui;

public class Rect
{
    public int x = -1, y = -1;
    public int width = 0, height = 0;

	public Rect(int x, int y)
	{
		this.x = x;
		this.y = y;
	}
	
    public Rect(int x, int y, int width, int height)
    {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

	public boolean contains(int x, int y)
	{
		// Edges are inclusive: Rect(0,0,10,10) contains (10,10), and a zero-size rect matches only
		// its own point.
		if(x < this.x || x > this.x + this.width)
			return false;
		if(y < this.y || y > this.y + this.height)
			return false;
		return true;
	}
	
	public void setPosition(int x, int y)
	{
		this.x = x;
		this.y = y;
	}
	
	public void translate(int xOffset, int yOffset)
	{
		this.x += xOffset;
		this.y += yOffset;
	}
}
