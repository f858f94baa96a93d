// Stand-in for the host's editor tabs of a project: the editors open per file, created by the registered file editor providers.
package com.intellij.openapi.fileEditor;

import com.intellij.openapi.fileEditor.ex.FileEditorManagerEx;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import javax.swing.JComponent;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public abstract class FileEditorManager {
  private final Project myProject;
  private final Map<VirtualFile, List<FileEditor>> myOpened = new LinkedHashMap<>();
  private final Map<FileEditor, List<JComponent>> myTopComponents = new LinkedHashMap<>();
  private FileEditor mySelected;

  protected FileEditorManager(Project project) { myProject = project; }

  public static FileEditorManager getInstance(Project project) { return FileEditorManagerEx.getInstanceEx(project); }

  public Project getProject() { return myProject; }

  public synchronized FileEditor[] openFile(VirtualFile file, boolean focusEditor) {
    List<FileEditor> editors = myOpened.get(file);
    if (editors == null) {
      editors = new ArrayList<>();
      // Opens an editor from each provider that accepts the file, in registration order, unlike
      // the host, which also weighs each provider's editor policy and publishes no opening events
      // here.
      for (FileEditorProvider provider : FileEditorProvider.EP_FILE_EDITOR_PROVIDER.getExtensionList()) {
        if (provider.accept(myProject, file)) editors.add(provider.createEditor(myProject, file));
      }
      myOpened.put(file, editors);
    }
    if (focusEditor && !editors.isEmpty()) mySelected = editors.get(0);
    return editors.toArray(new FileEditor[0]);
  }

  /** The editor of the file opened last with focus; null when it was closed. */
  public synchronized FileEditor getSelectedEditor() { return mySelected; }

  /** The editor of the selected text editor, or null when the selected editor shows no text. */
  public synchronized com.intellij.openapi.editor.Editor getSelectedTextEditor() {
    return mySelected instanceof TextEditor ? ((TextEditor)mySelected).getEditor() : null;
  }

  public synchronized void closeFile(VirtualFile file) {
    // Neither disposes the closed editors nor tells any listener, unlike the host, which disposes
    // each editor it closes and publishes the closing.
    List<FileEditor> editors = myOpened.remove(file);
    if (editors != null) editors.forEach(myTopComponents::remove);
    if (editors != null && editors.contains(mySelected)) mySelected = null;
  }

  public synchronized FileEditor[] getEditors(VirtualFile file) {
    return myOpened.getOrDefault(file, List.of()).toArray(new FileEditor[0]);
  }

  public synchronized FileEditor[] getAllEditors(VirtualFile file) { return getEditors(file); }

  public synchronized FileEditor[] getAllEditors() {
    return myOpened.values().stream().flatMap(List::stream).toArray(FileEditor[]::new);
  }

  public synchronized VirtualFile[] getOpenFiles() { return myOpened.keySet().toArray(new VirtualFile[0]); }

  public synchronized void addTopComponent(FileEditor editor, JComponent component) {
    // Only records the component, which nothing here shows, unlike the host, which adds it above
    // the editor.
    myTopComponents.computeIfAbsent(editor, e -> new ArrayList<>()).add(component);
  }

  public synchronized void removeTopComponent(FileEditor editor, JComponent component) {
    List<JComponent> components = myTopComponents.get(editor);
    if (components != null) components.remove(component);
  }

  public FileEditor[] openFile(VirtualFile file) { return openFile(file, true); }

  public List<FileEditor> openEditor(OpenFileDescriptor descriptor, boolean focusEditor) {
    return List.of(openFile(descriptor.getFile(), focusEditor));
  }
}
