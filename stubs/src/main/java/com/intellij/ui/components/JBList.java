// Stand-in for the host's list component.
package com.intellij.ui.components;

import javax.swing.JList;
import javax.swing.ListModel;

public class JBList<E> extends JList<E> {
  public JBList() {}

  public JBList(ListModel<E> model) { super(model); }

  public int getItemsCount() { return getModel().getSize(); }
}
