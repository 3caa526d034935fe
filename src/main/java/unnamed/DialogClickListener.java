/*
 * Type for dialog click callbacks; it adds no methods of its own.
 */
package unnamed;

import android.content.DialogInterface;

public interface DialogClickListener extends DialogInterface.OnClickListener {
}
