// Stand-in for the host's builder of a tree-shaped structure view from a model.
package com.intellij.ide.structureView;

import com.intellij.ide.structureView.newStructureView.StructureViewComponent;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.fileEditor.FileEditor;
import com.intellij.openapi.project.Project;

public abstract class TreeBasedStructureViewBuilder implements StructureViewBuilder {
  public abstract StructureViewModel createStructureViewModel(Editor editor);

  public boolean isRootNodeShown() { return true; }

  public StructureView createStructureView(FileEditor fileEditor, Project project) {
    // Gives the model a null editor; the host passes the file editor's Editor.
    return createStructureView(fileEditor, project, createStructureViewModel(null));
  }

  public StructureView createStructureView(FileEditor fileEditor, Project project, StructureViewModel model) {
    return new StructureViewComponent(fileEditor, model, project, isRootNodeShown());
  }
}
