package unnamed;

/**
 * The headless fragment LifecycleDispatcherInitializer adds to every activity (AndroidX's
 * ReportFragment). This app has no lifecycle owner for it to report to, so it and its callback
 * do nothing.
 */
public class ReportFragment extends android.app.Fragment {
    public static class DispatcherActivityCallback extends EmptyActivityLifecycleCallbacks {
    }
}
