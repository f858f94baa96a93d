// Stand-in for the host's listener of a file's changed appearance (icon, name colour).
package com.intellij.ide.ui;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.messages.Topic;

public interface VirtualFileAppearanceListener {
  Topic<VirtualFileAppearanceListener> TOPIC = new Topic<>("VirtualFileAppearanceListener", VirtualFileAppearanceListener.class);

  void virtualFileAppearanceChanged(VirtualFile virtualFile);

  static void fireVirtualFileAppearanceChanged(VirtualFile file) {
    ApplicationManager.getApplication().getMessageBus().syncPublisher(TOPIC).virtualFileAppearanceChanged(file);
  }
}
