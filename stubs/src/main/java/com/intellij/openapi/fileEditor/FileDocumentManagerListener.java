// Stand-in for the host's listener of document saving.
package com.intellij.openapi.fileEditor;

import com.intellij.openapi.editor.Document;
import com.intellij.util.messages.Topic;
import java.util.EventListener;

public interface FileDocumentManagerListener extends EventListener {
  Topic<FileDocumentManagerListener> TOPIC = new Topic<>("FileDocumentManagerListener", FileDocumentManagerListener.class);

  default void beforeAllDocumentsSaving() {}
  default void beforeAnyDocumentSaving(Document document, boolean explicit) {}
  default void beforeDocumentSaving(Document document) {}
  default void beforeFileContentReload(com.intellij.openapi.vfs.VirtualFile file, Document document) {}
  default void fileContentReloaded(com.intellij.openapi.vfs.VirtualFile file, Document document) {}
}
