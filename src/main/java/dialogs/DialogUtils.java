package dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.view.WindowManager;

import com.calrodor.android.apps.xcdvr11.R;

import update.DismissListener;

public final class DialogUtils {

	public interface MessageClickCallback {
		void onMessageClick(int id);
	}

	// Shows the dialog with the hosting activity's system UI visibility.
    public static final class ImmersiveAlertBuilder extends AlertDialog.Builder {
    	
    	public Context context;
    	
        public ImmersiveAlertBuilder(Context context) {
            super(context);
            this.context =context;
        }

        @Override
        public final AlertDialog show() {
            AlertDialog dialog = create();
            // FLAG_NOT_FOCUSABLE is set until the dialog is shown so the activity's system UI flags
            // are not reset when it appears.
            dialog.getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
            dialog.show();
            // Copies the activity's current system UI visibility onto the dialog after show; the
            // cast fails unless the builder was given an Activity context.
            dialog.getWindow().getDecorView().setSystemUiVisibility(((Activity)context).getWindow().getDecorView().getSystemUiVisibility());
            dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
            return dialog;
        }
    }

	public static AlertDialog showInfoDialog(Context context, int title, String message, MessageClickCallback clickCallback) {
		
		AlertDialog d = new AlertDialog.Builder(context)
				.setIcon(android.R.drawable.ic_dialog_info)
				.setTitle(title)
				.setMessage(message)
				.setPositiveButton(R.string.ok, new DismissListener())
				.create();

		// Set until the dialog is shown so it does not take focus from the activity window as it
		// appears.
		d.getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
		
		d.show();
		d.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
		
		// The message view exists only after show, so the click listener is attached afterwards; a
		// null callback leaves the message unclickable.
		if (clickCallback != null) {
			View msg = d.findViewById(android.R.id.message);
			msg.setOnClickListener(new PreferenceClickListener(clickCallback));
		}
		
		return d;
	}
}
