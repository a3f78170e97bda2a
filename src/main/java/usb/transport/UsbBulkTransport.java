/*
 * Moves bytes over a USB device connection with bulk transfers, writing to one endpoint and
 * reading from another. Both methods take the transfer region from the buffer's position and
 * remaining count, move the position forward by the bytes transferred, and return that count. A
 * result of -1 becomes an IOException, and each transfer waits up to 5000 milliseconds.
 */
package usb.transport;

import android.annotation.TargetApi;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.os.Build;

import androidx.annotation.NonNull;

import java.io.IOException;
import java.nio.ByteBuffer;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public final class UsbBulkTransport implements ByteTransport
{
	public UsbDeviceConnection connection;
	public UsbEndpoint outEndpoint;
	public UsbEndpoint inEndpoint;

	public UsbBulkTransport(@NonNull UsbDeviceConnection connection,
							@NonNull UsbEndpoint outEndpoint,
							@NonNull UsbEndpoint inEndpoint) {
		this.connection = connection;
		this.outEndpoint = outEndpoint;
		this.inEndpoint = inEndpoint;
	}


	@Override
	public int write(ByteBuffer src) throws IOException
	{
		// The buffer must be backed by an accessible array, because array() throws on a direct
		// buffer; its position is used as the offset into that array.
		int sent = connection.bulkTransfer(outEndpoint, src.array(), src.position(), src.remaining(), 5000);
		if (sent != -1) {
			src.position(src.position() + sent);
			return sent;
		}
		else {
			throw new IOException("Could not write to device, result == -1 errno ");
		}
	}

	@Override
	public int read(ByteBuffer dst) throws IOException
	{
		// The count can be less than dst.remaining(), so a caller needing an exact length has to
		// call again.
		final int bytesRead = connection.bulkTransfer(inEndpoint, dst.array(), dst.position(), dst.remaining(), 5000);
		if (bytesRead != -1) {
			dst.position(dst.position() + bytesRead);
			return bytesRead;
		}
		else {
			throw new IOException("Could not read from device, result == -1 errno ");
		}
	}
}
