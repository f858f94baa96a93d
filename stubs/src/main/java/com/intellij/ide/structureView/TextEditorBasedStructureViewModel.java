// Stand-in for the host's structure view model of a file shown in an editor; listeners hear of model updates.
package com.intellij.ide.structureView;

import com.intellij.openapi.editor.Editor;
import com.intellij.psi.PsiFile;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class TextEditorBasedStructureViewModel implements StructureViewModel {
  private final Editor editor;
  private final PsiFile psiFile;
  private final List<Runnable> modelListeners = new CopyOnWriteArrayList<>();

  protected TextEditorBasedStructureViewModel(Editor editor, PsiFile psiFile) {
    this.editor = editor;
    this.psiFile = psiFile;
  }

  protected Editor getEditor() { return editor; }

  protected PsiFile getPsiFile() { return psiFile; }

  public void addModelListener(Runnable listener) { modelListeners.add(listener); }

  protected void fireModelUpdate() {
    for (Runnable l : modelListeners) l.run();
  }

  @Override
  public void dispose() { modelListeners.clear(); }
}
