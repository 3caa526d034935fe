/*
 * Overrides onCancel with an empty body, so cancelling skips the superclass handling.
 */
package unnamed;

import android.content.DialogInterface;

public class QuietDialogFragment extends BaseDialogFragment {
    @Override
    public final void onCancel(DialogInterface dialog) {
    }
}
