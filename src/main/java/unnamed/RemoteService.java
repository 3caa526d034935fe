package unnamed;

import android.os.IInterface;

public interface RemoteService extends IInterface {
}
