/*
 * On each activity creation this callback sees, attaches a ReportFragment to the activity's
 * framework FragmentManager under a fixed tag. On API 29 or later it also registers a
 * ReportFragment.DispatcherActivityCallback on that activity.
 */
package unnamed;

import android.app.Activity;
import android.app.FragmentManager;
import android.os.Build;
import android.os.Bundle;

public final class LifecycleDispatcherInitializer extends EmptyActivityLifecycleCallbacks {
    @Override
    public void onActivityCreated(Activity activity,
            Bundle savedInstanceState) {
                
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            activity.registerActivityLifecycleCallbacks(new ReportFragment.DispatcherActivityCallback());
        } FragmentManager manager = activity.getFragmentManager();
        // Attach the report fragment only once per activity.
        if (manager.findFragmentByTag("androidx.lifecycle.LifecycleDispatcher.report_fragment_tag") == null) {
            manager.beginTransaction().add(new ReportFragment(), "androidx.lifecycle.LifecycleDispatcher.report_fragment_tag").commit();
                        // Runs the queued add right away, so the fragment is present before this
                        // method returns rather than after a later pass.
                        manager.executePendingTransactions();
        }
    }

}
