// Stand-in for the host's listener that is asked, before its project closes, whether it may close.
package com.intellij.openapi.project;

public interface VetoableProjectManagerListener {
  boolean canClose(Project project);
}
