// Stand-in for the host's run manager listener: told when a project's run configurations are added, removed or changed.
package com.intellij.execution;

import com.intellij.util.messages.Topic;
import java.util.EventListener;

public interface RunManagerListener extends EventListener {
  Topic<RunManagerListener> TOPIC = new Topic<>("RunManager", RunManagerListener.class);

  default void runConfigurationAdded(RunnerAndConfigurationSettings settings) {}
  default void runConfigurationRemoved(RunnerAndConfigurationSettings settings) {}
  default void runConfigurationChanged(RunnerAndConfigurationSettings settings, String existingId) { runConfigurationChanged(settings); }
  default void runConfigurationChanged(RunnerAndConfigurationSettings settings) {}
}
