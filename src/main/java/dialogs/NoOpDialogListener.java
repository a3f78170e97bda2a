/*
 * A dialog button listener that does nothing, for buttons that only need to dismiss the dialog.
 */
package dialogs;

import android.content.DialogInterface;

public final class NoOpDialogListener implements DialogInterface.OnClickListener {

    @Override
    public void onClick(DialogInterface dialog, int which) {}
}
