/*
 * Dismisses the fragment's capture HUD and clears the field, so the next capture creates and shows
 * a new one.
 */
package app.files;

/** Inchide dialogul de progress dupa 3 secunde. */
public final class DismissDialogTask implements Runnable {
    public final LiveFragment fragment;

    public DismissDialogTask(LiveFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        fragment.progressDialog.dismiss();
        fragment.progressDialog = null;
    }
}
