// Stand-in for the host's language console view: an input editor below a history viewer, over a file of the console's language.
package com.intellij.execution.console;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.ex.EditorEx;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

public interface LanguageConsoleView {
  Project getProject();
  EditorEx getConsoleEditor();
  EditorEx getHistoryViewer();
  VirtualFile getVirtualFile();
  Document getEditorDocument();
}
