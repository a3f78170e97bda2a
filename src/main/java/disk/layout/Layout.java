/*
 * A detected disk layout that exposes its list of extents.
 */
package disk.layout;

import androidx.annotation.NonNull;

import java.util.List;

public interface Layout
{
	@NonNull List<Extent> getExtents();
}
