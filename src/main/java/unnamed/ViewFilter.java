package unnamed;

import android.view.View;

public interface ViewFilter {
    boolean accept(View view);
}
