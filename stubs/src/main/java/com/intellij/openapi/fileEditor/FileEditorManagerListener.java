// Stand-in for the host's listener of opened, closed and selected editors.
package com.intellij.openapi.fileEditor;

import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.messages.Topic;
import java.util.EventListener;

public interface FileEditorManagerListener extends EventListener {
  Topic<FileEditorManagerListener> FILE_EDITOR_MANAGER = new Topic<>(FileEditorManagerListener.class);

  default void fileOpened(FileEditorManager source, VirtualFile file) {}
  default void fileClosed(FileEditorManager source, VirtualFile file) {}
  default void selectionChanged(FileEditorManagerEvent event) {}
}
