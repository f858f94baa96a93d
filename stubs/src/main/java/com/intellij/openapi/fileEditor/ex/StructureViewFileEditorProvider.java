// Stand-in for the host's file editor provider that also gives the file's structure view.
package com.intellij.openapi.fileEditor.ex;

import com.intellij.ide.structureView.StructureViewBuilder;
import com.intellij.openapi.fileEditor.FileEditorProvider;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

public interface StructureViewFileEditorProvider extends FileEditorProvider {
  StructureViewBuilder getStructureViewBuilder(Project project, VirtualFile file);
}
