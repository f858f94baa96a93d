// Stand-in for the host's debugger tree node of a named value.
package com.intellij.xdebugger.impl.ui.tree.nodes;

import com.intellij.xdebugger.frame.XValue;

import javax.swing.Icon;

/**
 * Unlike the host's class, this is not a tree node here: it has no parent, children or tree.
 */
public class XValueNodeImpl {
  private final String name;
  private final XValue valueContainer;
  private Icon icon;

  public XValueNodeImpl(String name, XValue value) {
    this.name = name;
    this.valueContainer = value;
  }

  public String getName() { return name; }

  public XValue getValueContainer() { return valueContainer; }

  public Icon getIcon() { return icon; }

  public void setIcon(Icon icon) { this.icon = icon; }

  private String type;
  private String value;
  private boolean hasChildren;

  public void setPresentation(Icon icon, String type, String value, boolean hasChildren) {
    this.icon = icon;
    this.type = type;
    this.value = value;
    this.hasChildren = hasChildren;
  }

  public String getRawValue() { return value; }

  /** Whether the value's presentation has been computed (set). */
  public boolean isComputed() { return value != null || type != null; }
}
