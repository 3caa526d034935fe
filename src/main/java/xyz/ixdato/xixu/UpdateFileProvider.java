/*
 * A FileProvider subclass with no members; all its behavior is inherited.
 */
package xyz.ixdato.xixu;

import androidx.core.content.FileProvider;

public final class UpdateFileProvider extends FileProvider {
}
