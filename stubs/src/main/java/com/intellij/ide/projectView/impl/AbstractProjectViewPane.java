// Stand-in for the host's pane of the project view (Project, Packages, ...).
package com.intellij.ide.projectView.impl;

import com.intellij.psi.PsiElement;
import javax.swing.JTree;
import javax.swing.tree.TreePath;

public abstract class AbstractProjectViewPane {
  public abstract String getId();
  public abstract void select(PsiElement element, boolean requestFocus);
  public abstract JTree getTree();
  public abstract void updateFrom(TreePath path, boolean forceResort, boolean updateStructure);
}
