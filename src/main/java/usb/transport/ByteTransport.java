package usb.transport;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Moves bytes to and from a device; each call advances the buffer's position by the count it returns.
 */
public interface ByteTransport
{
	/**
	 * The count returned is how far src's position moved; any bytes not written stay in src from
	 * there.
	 */
	int write(ByteBuffer src) throws IOException;

	int read(ByteBuffer dst) throws IOException;
}
