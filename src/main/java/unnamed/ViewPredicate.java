package unnamed;

import android.view.View;

public interface ViewPredicate {
    boolean matches(View view);
}
