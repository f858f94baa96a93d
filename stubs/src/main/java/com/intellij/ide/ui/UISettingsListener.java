// Stand-in for the host's listener of changes to the UI settings.
package com.intellij.ide.ui;

import com.intellij.util.messages.Topic;

public interface UISettingsListener {
  Topic<UISettingsListener> TOPIC = new Topic<>(UISettingsListener.class, Topic.BroadcastDirection.TO_CHILDREN);

  void uiSettingsChanged(UISettings uiSettings);
}
