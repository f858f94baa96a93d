// Stand-in for the host's list model over a Java list.
package com.intellij.ui;

import java.util.ArrayList;
import java.util.List;
import javax.swing.AbstractListModel;

public class CollectionListModel<T> extends AbstractListModel<T> {
  private final List<T> items = new ArrayList<>();

  public CollectionListModel() {}

  public CollectionListModel(List<? extends T> items) { this.items.addAll(items); }

  @Override public int getSize() { return items.size(); }

  @Override public T getElementAt(int index) { return items.get(index); }

  /** A copy of the items. */
  public List<T> getItems() { return new ArrayList<>(items); }

  public void add(T element) { add(items.size(), element); }

  public void add(int index, T element) {
    items.add(index, element);
    fireIntervalAdded(this, index, index);
  }

  public void remove(T element) {
    int index = items.indexOf(element);
    if (index >= 0) {
      items.remove(index);
      fireIntervalRemoved(this, index, index);
    }
  }

  public void removeAll() {
    int size = items.size();
    items.clear();
    if (size > 0) fireIntervalRemoved(this, 0, size - 1);
  }

  public void replaceAll(List<? extends T> elements) {
    removeAll();
    items.addAll(elements);
    if (!items.isEmpty()) fireIntervalAdded(this, 0, items.size() - 1);
  }
}
