package unnamed;

import android.content.Context;

/**
 * Builds the key wrapper of a key algorithm.
 */
public interface KeyWrapperFactory {
    KeyWrapper create(Context context, KeyConfig config) throws Exception;
}
