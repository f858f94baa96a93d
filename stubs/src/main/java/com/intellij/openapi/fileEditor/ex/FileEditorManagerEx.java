// Stand-in for the host's extended editor manager; here the one editor manager of a project.
package com.intellij.openapi.fileEditor.ex;

import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.project.Project;

public class FileEditorManagerEx extends FileEditorManager {
  public FileEditorManagerEx(Project project) { super(project); }

  public static FileEditorManagerEx getInstanceEx(Project project) { return (FileEditorManagerEx)project.getService(FileEditorManager.class); }

  /** Redraws the file's tab title and icon; the stand-in draws no tabs. */
  public void updateFilePresentation(com.intellij.openapi.vfs.VirtualFile file) {}
}
