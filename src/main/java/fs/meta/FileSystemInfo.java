/*
 * A found file system, holding only the Geometry that FileSystemParser parses.
 */
package fs.meta;

import fs.FileSystem;

public final class FileSystemInfo implements FileSystem
{
	public final Geometry geometry;

	public FileSystemInfo(Geometry geometry)
	{
		this.geometry = geometry;
	}
}
