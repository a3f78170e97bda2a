/*
 * Defines one shared constant, UNSET, whose value is zero.
 */
package usb.transport;

public final class UsbConstants
{
    public static final int UNSET = 0;
}
