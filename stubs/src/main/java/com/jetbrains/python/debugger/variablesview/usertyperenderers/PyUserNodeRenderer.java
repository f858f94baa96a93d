// Stand-in for the host Python debugger's user renderer of a type's node (value expression and children).
package com.jetbrains.python.debugger.variablesview.usertyperenderers;

public class PyUserNodeRenderer {
  private final String toType;
  private final String valueExpression;

  public PyUserNodeRenderer(String toType, String valueExpression) {
    this.toType = toType;
    this.valueExpression = valueExpression;
  }

  public String getToType() { return toType; }

  public String getValueExpression() { return valueExpression; }
}
