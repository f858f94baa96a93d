// Stand-in for the host's drag-and-drop manager: the drop targets registered for components, each kept until its parent is disposed.
package com.intellij.ide.dnd;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.util.Disposer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import javax.swing.JComponent;

public class DnDManager {
  private static final DnDManager INSTANCE = new DnDManager();
  private final Map<JComponent, DnDTarget> targets = new ConcurrentHashMap<>();

  public static DnDManager getInstance() { return INSTANCE; }

  public void registerTarget(DnDTarget target, JComponent component, Disposable parentDisposable) {
    targets.put(component, target);
    Disposer.register(parentDisposable, () -> targets.remove(component, target));
  }

  /** The drop target registered for the component, or null. */
  public DnDTarget getTarget(JComponent component) { return targets.get(component); }
}
