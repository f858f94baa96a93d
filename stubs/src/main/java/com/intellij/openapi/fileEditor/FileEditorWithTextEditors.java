// Stand-in for the host's file editor that embeds text editors.
package com.intellij.openapi.fileEditor;

import com.intellij.openapi.editor.Editor;
import java.util.List;

public interface FileEditorWithTextEditors extends FileEditor {
  List<Editor> getEmbeddedEditors();
}
