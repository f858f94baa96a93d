// Stand-in for the Python plug-in's structure view node of a Python element: its named Python children, shown by name.
package com.jetbrains.python.structureView;

import com.intellij.ide.structureView.StructureViewTreeElement;
import com.intellij.ide.util.treeView.smartTree.TreeElement;
import com.intellij.navigation.ItemPresentation;
import com.intellij.pom.Navigatable;
import com.intellij.psi.PsiElement;
import com.jetbrains.python.psi.PyElement;
import java.util.ArrayList;
import java.util.List;
import javax.swing.Icon;

public class PyStructureViewElement implements StructureViewTreeElement {
  private final PyElement element;

  public PyStructureViewElement(PyElement element) { this.element = element; }

  @Override
  public PyElement getValue() { return element.isValid() ? element : null; }

  /** The named Python elements below this one; unnamed ones are looked through. */
  @Override
  public TreeElement[] getChildren() {
    List<TreeElement> children = new ArrayList<>();
    collect(element, children);
    return children.toArray(new TreeElement[0]);
  }

  private static void collect(PsiElement parent, List<TreeElement> into) {
    for (PsiElement child : parent.getChildren()) {
      if (child instanceof PyElement py && py.getName() != null) into.add(new PyStructureViewElement(py));
      else collect(child, into);
    }
  }

  @Override
  public ItemPresentation getPresentation() {
    return new ItemPresentation() {
      @Override public String getPresentableText() { return element.getName(); }
      // Gives no icon in this stub, while the Python plug-in's node shows the element's icon.
      @Override public Icon getIcon(boolean unused) { return null; }
    };
  }

  @Override
  public void navigate(boolean requestFocus) {
    if (element instanceof Navigatable navigatable) navigatable.navigate(requestFocus);
  }

  @Override
  public boolean canNavigate() { return element instanceof Navigatable navigatable && navigatable.canNavigate(); }

  @Override
  public boolean canNavigateToSource() { return element instanceof Navigatable navigatable && navigatable.canNavigateToSource(); }
}
