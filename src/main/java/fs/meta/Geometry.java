/*
 * Sector size in bytes and total sector count of a volume's file system.
 */
package fs.meta;

public final class Geometry
{
	public final int sectorSize;
	public final long totalSectors;

	public Geometry(int sectorSize, long totalSectors)
	{
		this.sectorSize = sectorSize;
		this.totalSectors = totalSectors;
	}
}
