// Stand-in for the host's combo box model over a list of items.
package com.intellij.ui;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import javax.swing.AbstractListModel;
import javax.swing.ComboBoxModel;

public class CollectionComboBoxModel<T> extends AbstractListModel<T> implements ComboBoxModel<T> {
  private final List<T> items;
  private Object selection;

  public CollectionComboBoxModel() { this(new ArrayList<>()); }
  public CollectionComboBoxModel(List<T> items) { this(items, items.isEmpty() ? null : items.get(0)); }
  public CollectionComboBoxModel(List<T> items, T selection) { this.items = new ArrayList<>(items); this.selection = selection; }

  @Override public int getSize() { return items.size(); }
  @Override public T getElementAt(int index) { return items.get(index); }
  @Override public Object getSelectedItem() { return selection; }

  @Override
  public void setSelectedItem(Object item) {
    selection = item;
    fireContentsChanged(this, -1, -1);
  }

  public List<T> getItems() { return new ArrayList<>(items); }

  public void replaceAll(Collection<? extends T> newItems) {
    items.clear();
    items.addAll(newItems);
    fireContentsChanged(this, 0, Math.max(0, items.size() - 1));
  }
}
