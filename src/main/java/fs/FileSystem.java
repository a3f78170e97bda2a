package fs;

/**
 * A file system found on a volume; {@link FileSystemParser#parse} returns it.
 */
public interface FileSystem
{
}
