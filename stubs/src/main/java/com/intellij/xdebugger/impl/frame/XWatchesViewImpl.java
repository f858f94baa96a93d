// Stand-in for the host's watches view: the watch nodes of a debug session.
package com.intellij.xdebugger.impl.frame;

import com.intellij.xdebugger.impl.ui.tree.nodes.XValueNodeImpl;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class XWatchesViewImpl {
  private final List<XValueNodeImpl> watches = new CopyOnWriteArrayList<>();

  public List<XValueNodeImpl> getWatches() { return watches; }

  public void addWatch(XValueNodeImpl node) { watches.add(node); }

  public void removeWatches(List<? extends XValueNodeImpl> nodes) { watches.removeAll(nodes); }
}
