// Stand-in for the host's FrontendFileEditorModelHandler: builds the frontend's file editor for a model the backend sent.
package com.jetbrains.rdclient.fileEditors;

import com.intellij.openapi.fileEditor.ex.FileEditorWithProvider;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.jetbrains.rd.ide.model.FileEditorModel;
import com.jetbrains.rd.util.lifetime.Lifetime;

public interface FrontendFileEditorModelHandler {
  boolean accept(Project project, VirtualFile file, FileEditorModel model);
  FileEditorWithProvider createEditorWithProvider(Project project, Lifetime lifetime, VirtualFile file, FileEditorModel model);
}
