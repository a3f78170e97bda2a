/*
 * Tests UsbBulkTransport on a Robolectric UsbDeviceConnection with bulk endpoints using 512-byte
 * packets. Writes send the buffer's remaining bytes and reads fill its remaining space. Each moves
 * the buffer's position by the count it returns. A -1 from the connection becomes an IOException.
 */
package usb.transport;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import java.io.IOException;
import java.nio.ByteBuffer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

// Robolectric's UsbDeviceConnection stands in for the device: while the interface is claimed its bulkTransfer
// writes the bytes to a pipe the test reads; once the interface is released it answers -1.
@RunWith(RobolectricTestRunner.class)
public class UsbBulkTransportTest
{
	private final UsbDeviceConnection connection = new UsbDeviceConnection(null);
	private final ShadowUsbDeviceConnection device = shadowOf(connection);
	private final UsbInterface massStorage = new UsbInterface(0, 0, null, UsbConstants.USB_CLASS_MASS_STORAGE, 6, 0x50);
	/**
	 * In USB endpoint addresses bit 7 marks the direction, so 0x01 is the OUT endpoint written to
	 * and 0x81 the IN endpoint read from.
	 */
	private final UsbBulkTransport transport = new UsbBulkTransport(connection,
			new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0),
			new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0));

	public UsbBulkTransportTest()
	{
		// JUnit runs the constructor for every test, so each test starts with the interface
		// claimed and transfers working.
		connection.claimInterface(massStorage, true);
	}

	@Test
	public void writeSendsTheRemainingBytesAndAdvancesTheBuffer() throws Exception
	{
		ByteBuffer src = ByteBuffer.wrap("skip:payload".getBytes());
		// Position 5 skips "skip:", leaving the 7 bytes of "payload" as the remaining ones.
		src.position(5);
		assertEquals(7, transport.write(src));
		assertEquals(12, src.position());
		byte[] sent = new byte[7];
		// Reads from the pipe exactly the 7 bytes the transport sent.
		device.readOutgoingData(sent);
		assertArrayEquals("payload".getBytes(), sent);
	}

	@Test
	public void readAdvancesTheBufferByTheBytesTransferred() throws Exception
	{
		ByteBuffer dst = ByteBuffer.allocate(16);
		dst.position(4);
		// All 16 − 4 = 12 remaining bytes are transferred, so the position reaches the limit.
		assertEquals(12, transport.read(dst));
		assertEquals(16, dst.position());
	}

	@Test
	public void minusOneFromTheConnectionIsAnIOException() throws Exception
	{
		// Once the interface is released the connection answers -1, for reads as well as writes.
		connection.releaseInterface(massStorage);
		assertThrows(IOException.class, () -> transport.write(ByteBuffer.wrap(new byte[1])));
		assertThrows(IOException.class, () -> transport.read(ByteBuffer.allocate(1)));
	}
}
