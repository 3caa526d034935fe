// Stand-in for the play-services client base (BaseGmsClient), whose callback proxies are kept in a list.
package com.google.android.gms.common.internal;

import java.util.ArrayList;

public abstract class BaseGmsClient {
    public final ArrayList callbackProxies = new ArrayList();
}
