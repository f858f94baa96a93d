// Stand-in for the host's listener told of file system changes before they apply; it returns what to do around them.
package com.intellij.openapi.vfs;

import com.intellij.openapi.vfs.newvfs.events.VFileEvent;
import java.util.List;

@FunctionalInterface
public interface AsyncFileListener {
  /** Returns what to run around the change, or null to do nothing. */
  ChangeApplier prepareChange(List<? extends VFileEvent> events);

  interface ChangeApplier {
    default void beforeVfsChange() {}
    default void afterVfsChange() {}
  }
}
