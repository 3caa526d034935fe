// Stand-in for the play-services client base whose connection records are kept in the list k (BaseGmsClient).
package com.google.android.gms.common.internal;

import java.util.ArrayList;

public abstract class a {
    public final ArrayList k = new ArrayList();
}
