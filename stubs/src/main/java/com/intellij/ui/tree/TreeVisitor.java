// Stand-in for the host's tree visitor: walks a tree model's paths, telling whether to descend, skip or stop.
package com.intellij.ui.tree;

import com.intellij.util.Function;
import org.jetbrains.concurrency.Promise;
import javax.swing.tree.TreePath;

public interface TreeVisitor {
  enum Action { INTERRUPT, CONTINUE, SKIP_CHILDREN, SKIP_SIBLINGS }

  Action visit(TreePath path);

  interface Acceptor {
    Promise<TreePath> accept(TreeVisitor visitor);
  }

  /** Matches a searched component against the components that the converter takes from the path's nodes. */
  abstract class ByComponent<C, T> implements TreeVisitor {
    private final C myComponent;
    private final Function<Object, ? extends T> myConverter;

    public ByComponent(C component, Function<Object, ? extends T> converter) {
      myComponent = component;
      myConverter = converter;
    }

    @Override
    public Action visit(TreePath path) {
      T component = myConverter.fun(path.getLastPathComponent());
      if (component == null) return Action.SKIP_CHILDREN;
      if (matches(component, myComponent)) return Action.INTERRUPT;
      return contains(component, myComponent) ? Action.CONTINUE : Action.SKIP_CHILDREN;
    }

    protected boolean matches(T pathComponent, C thisComponent) { return pathComponent.equals(thisComponent); }
    protected abstract boolean contains(T pathComponent, C thisComponent);
  }
}
