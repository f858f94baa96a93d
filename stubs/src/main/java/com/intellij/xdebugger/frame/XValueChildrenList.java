// Stand-in for the host's list of named debugger values (a frame's variables).
package com.intellij.xdebugger.frame;

import java.util.ArrayList;
import java.util.List;

public class XValueChildrenList {
  public static final XValueChildrenList EMPTY = new XValueChildrenList();
  private final List<String> names = new ArrayList<>();
  private final List<Object> values = new ArrayList<>();
  private final List<XValueGroup> topGroups = new ArrayList<>();
  private final List<XValueGroup> bottomGroups = new ArrayList<>();

  public XValueChildrenList() { }

  public XValueChildrenList(int initialCapacity) { }

  public void add(String name, Object value) { names.add(name); values.add(value); }

  /**
   * The library's add takes a named value and uses its name, while this stub adds the value under
   * an empty name.
   */
  public void add(XValue value) { add("", value); }

  public int size() { return names.size(); }

  public String getName(int i) { return names.get(i); }

  public XValue getValue(int i) { return (XValue)values.get(i); }

  public void addTopGroup(XValueGroup group) { topGroups.add(group); }

  public void addBottomGroup(XValueGroup group) { bottomGroups.add(group); }

  public List<XValueGroup> getTopGroups() { return topGroups; }

  public List<XValueGroup> getBottomGroups() { return bottomGroups; }
}
