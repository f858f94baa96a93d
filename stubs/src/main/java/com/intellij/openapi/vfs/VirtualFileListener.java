// Stand-in for the host's per-file-system listener of file changes.
package com.intellij.openapi.vfs;

import java.util.EventListener;

/**
 * The host's declares default callbacks such as contentsChanged; this one declares none.
 */
public interface VirtualFileListener extends EventListener {
}
