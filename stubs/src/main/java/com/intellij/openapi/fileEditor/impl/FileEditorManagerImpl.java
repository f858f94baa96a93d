// Stand-in for the host's implementation of a project's editor tabs.
package com.intellij.openapi.fileEditor.impl;

import com.intellij.openapi.fileEditor.ex.FileEditorManagerEx;
import com.intellij.openapi.project.Project;

public class FileEditorManagerImpl extends FileEditorManagerEx {
  public FileEditorManagerImpl(Project project) { super(project); }
}
