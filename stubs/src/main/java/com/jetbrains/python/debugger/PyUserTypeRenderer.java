// Stand-in for the host Python debugger's user-defined renderer of values of a type.
package com.jetbrains.python.debugger;

public class PyUserTypeRenderer {
  private final String toType;
  private final String valueExpression;

  public PyUserTypeRenderer(String toType, String valueExpression) {
    this.toType = toType;
    this.valueExpression = valueExpression;
  }

  public String getToType() { return toType; }

  public String getValueExpression() { return valueExpression; }
}
