// Stand-in for the host's list of named debugger values (a frame's variables).
package com.intellij.xdebugger.frame;

import java.util.ArrayList;
import java.util.List;

public class XValueChildrenList {
  private final List<String> names = new ArrayList<>();

  public void add(String name, Object value) { names.add(name); }
  public int size() { return names.size(); }
}
