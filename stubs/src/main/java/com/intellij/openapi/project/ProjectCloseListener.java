// Stand-in for the host's listener of projects that close.
package com.intellij.openapi.project;

import com.intellij.util.messages.Topic;

public interface ProjectCloseListener {
  Topic<ProjectCloseListener> TOPIC = new Topic<>("ProjectCloseListener", ProjectCloseListener.class);

  default void projectClosing(Project project) {}
  default void projectClosed(Project project) {}
}
