/*
 * Holds the start position of a region, set by the constructor.
 */
package disk.layout;

public final class Extent
{
	public Extent(int start)
	{
		this.start = start;
	}

	public int start;


}
