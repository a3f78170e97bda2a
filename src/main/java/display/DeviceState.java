package display;

/**
 * How an available update is described: the update mode counts from 1 (dialog, snackbar,
 * notification), the description switch acts on the 0-based ordinal.
 */
public enum DeviceState {
	DIALOG, SNACKBAR, NOTIFICATION;

	/**
	 * Mode 1 gives DIALOG, ordinal 0. Mode 0, or a mode above 3, throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public static int ordinalOf(int mode) {
		return values()[mode - 1].ordinal();
	}
}
