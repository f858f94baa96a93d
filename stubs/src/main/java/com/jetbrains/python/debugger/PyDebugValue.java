// Stand-in for the host Python debugger's value of a variable, with its children loaded through a frame accessor.
package com.jetbrains.python.debugger;

import com.intellij.xdebugger.frame.XCompositeNode;
import com.intellij.xdebugger.frame.XStackFrame;
import com.intellij.xdebugger.frame.XValue;
import com.intellij.xdebugger.frame.XValueChildrenList;
import java.util.ArrayList;
import java.util.List;

public class PyDebugValue extends XValue {
  private final String name;
  private final String type;
  private final String typeQualifier;
  private String value;
  private final boolean container;
  private final String shape;
  private final boolean returnedVal;
  private final boolean iPythonHidden;
  private final boolean errorOnEval;
  private final String typeRendererId;
  private PyDebugValue parent;
  private PyFrameAccessor frameAccessor;
  private int offset;
  private final List<com.intellij.xdebugger.impl.ui.tree.nodes.XValueNodeImpl> valueNodes = new ArrayList<>();

  public PyDebugValue(String name, String type, String typeQualifier, String value, boolean container, String shape,
                      boolean isReturnedVal, boolean isIPythonHidden, boolean errorOnEval, String typeRendererId,
                      PyFrameAccessor frameAccessor) {
    this.name = name;
    this.type = type;
    this.typeQualifier = typeQualifier;
    this.value = value;
    this.container = container;
    this.shape = shape;
    this.returnedVal = isReturnedVal;
    this.iPythonHidden = isIPythonHidden;
    this.errorOnEval = errorOnEval;
    this.typeRendererId = typeRendererId;
    this.frameAccessor = frameAccessor;
  }

  public String getName() { return name; }

  public String getVisibleName() { return name; }

  public String getType() { return type; }

  public String getTypeQualifier() { return typeQualifier; }

  public String getQualifiedType() {
    return typeQualifier == null || typeQualifier.isEmpty() ? type : typeQualifier + "." + type;
  }

  public String getValue() { return value; }

  public void setValue(String value) { this.value = value; }

  public boolean isContainer() { return container; }

  public String getShape() { return shape; }

  private String arrayElementType;

  /** The element type (dtype) of an array value, or null. */
  public String getArrayElementType() { return arrayElementType; }

  public void setArrayElementType(String arrayElementType) { this.arrayElementType = arrayElementType; }

  public boolean isReturnedVal() { return returnedVal; }

  public boolean isIPythonHidden() { return iPythonHidden; }

  public boolean isErrorOnEval() { return errorOnEval; }

  public String getTypeRendererId() { return typeRendererId; }

  public PyDebugValue getParent() { return parent; }

  public void setParent(PyDebugValue parent) { this.parent = parent; }

  public PyFrameAccessor getFrameAccessor() { return frameAccessor; }

  public void setFrameAccessor(PyFrameAccessor frameAccessor) { this.frameAccessor = frameAccessor; }

  public int getOffset() { return offset; }

  public void setOffset(int offset) { this.offset = offset; }

  /**
   * Only the bare name here; the plug-in's value builds the expression through its parents, such
   * as an attribute path or an item index.
   */
  public String getEvaluationExpression() { return name; }

  /** The tree nodes that show this value. */
  public List<com.intellij.xdebugger.impl.ui.tree.nodes.XValueNodeImpl> getValueNodes() { return valueNodes; }

  public String getFullName() {
    return parent == null ? name : parent.getFullName() + "." + name;
  }

  @Override
  public void computeChildren(XCompositeNode node) {
    if (frameAccessor == null) return;
    // Loads the children synchronously on the calling thread; the plug-in's value loads them on a
    // pooled thread.
    try {
      XValueChildrenList children = frameAccessor.loadVariable(this);
      node.addChildren(children == null ? XValueChildrenList.EMPTY : children, true);
    }
    catch (PyDebuggerException e) {
      node.setErrorMessage(e.getMessage());
    }
  }

  /** Asks the frame accessor for the full values of those children whose values load asynchronously. */
  public static void getAsyncValues(XStackFrame frame, PyFrameAccessor frameAccessor, XValueChildrenList values) {
    List<PyFrameAccessor.PyAsyncValue<String>> asyncValues = new ArrayList<>();
    for (int i = 0; i < values.size(); i++) {
      if (values.getValue(i) instanceof PyDebugValue value && value.getValue() == null) {
        asyncValues.add(new PyFrameAccessor.PyAsyncValue<>(value, new PyDebugCallback<>() {
          @Override
          public void ok(String result) { value.setValue(result); }

          @Override
          public void error(PyDebuggerException exception) { }
        }));
      }
    }
    if (!asyncValues.isEmpty()) frameAccessor.loadAsyncVariablesValues(frame, asyncValues);
  }
}
