// Stand-in for the host's IDE view over a project view pane: selecting an element selects it in the pane.
package com.intellij.ide.projectView.impl;

import com.intellij.ide.IdeView;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiElement;
import java.util.function.Supplier;

public class IdeViewForProjectViewPane implements IdeView {
  private final Supplier<AbstractProjectViewPane> myPane;

  public IdeViewForProjectViewPane(Supplier<AbstractProjectViewPane> pane) { myPane = pane; }

  @Override
  public void selectElement(PsiElement element) {
    AbstractProjectViewPane pane = myPane.get();
    if (pane != null) pane.select(element, true);
  }

  /**
   * Always empty here; IntelliJ gives the pane's selected directories.
   */
  @Override public PsiDirectory[] getDirectories() { return new PsiDirectory[0]; }
  @Override public PsiDirectory getOrChooseDirectory() { return null; }
}
