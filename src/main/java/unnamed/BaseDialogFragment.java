/*
 * An empty subclass of the platform DialogFragment that adds no behaviour.
 */
package unnamed;

import android.app.DialogFragment;

public class BaseDialogFragment extends DialogFragment {
}
