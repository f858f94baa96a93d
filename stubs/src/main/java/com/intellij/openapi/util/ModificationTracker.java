// Stand-in for the host's modification tracker: a count that grows on every change.
package com.intellij.openapi.util;

public interface ModificationTracker {
  long getModificationCount();
}
