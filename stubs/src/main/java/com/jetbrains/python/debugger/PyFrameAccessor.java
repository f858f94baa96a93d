// Stand-in for the host Python debugger's access to a frame's values (evaluate, load children, tables).
package com.jetbrains.python.debugger;

import com.intellij.openapi.project.Project;
import com.intellij.xdebugger.XSourcePosition;
import com.intellij.xdebugger.frame.XDebuggerTreeNodeHyperlink;
import com.intellij.xdebugger.frame.XStackFrame;
import com.intellij.xdebugger.frame.XValueChildrenList;
import com.jetbrains.python.debugger.pydev.ProcessDebugger;
import com.jetbrains.python.tables.TableCommandParameters;
import com.jetbrains.python.tables.TableCommandType;
import java.util.List;

/**
 * Declares what a frame gives the variables view: evaluation, child loading, changes, array items
 * and source positions. In this stub the optional methods return null or false or do nothing,
 * loadVariableDefaultView delegates to loadVariable, and PyAsyncValue only pairs a value with its
 * callback.
 */
public interface PyFrameAccessor {
  PyDebugValue evaluate(String expression, boolean execute, boolean doTrunc) throws PyDebuggerException;

  XValueChildrenList loadFrame(XStackFrame frame) throws PyDebuggerException;

  XValueChildrenList loadVariable(PyDebugValue var) throws PyDebuggerException;

  void changeVariable(PyDebugValue variable, String expression) throws PyDebuggerException;

  PyReferrersLoader getReferrersLoader();

  ArrayChunk getArrayItems(PyDebugValue var, int rowOffset, int colOffset, int rows, int cols, String format)
    throws PyDebuggerException;

  XSourcePosition getSourcePositionForName(String name, String parentType);

  XSourcePosition getSourcePositionForType(String type);

  default Project getProject() { return null; }

  default void showNumericContainer(PyDebugValue value) { }

  default XValueChildrenList loadValuesState() throws PyDebuggerException { return null; }

  default XValueChildrenList loadSpecialVariables(ProcessDebugger.GROUP_TYPE type) throws PyDebuggerException { return null; }

  default XValueChildrenList loadVariableDefaultView(PyDebugValue var) throws PyDebuggerException { return loadVariable(var); }

  default void loadAsyncVariablesValues(XStackFrame frame, List<PyAsyncValue<String>> pyAsyncValues) { }

  default String execTableCommand(String command, TableCommandType commandType, TableCommandParameters parameters)
    throws PyDebuggerException { return null; }

  default String execTableImageCommand(String command, TableCommandType commandType, TableCommandParameters parameters)
    throws PyDebuggerException { return null; }

  default void executeUpdateLoadingPolicyCommand() { }

  default boolean isSimplifiedView() { return false; }

  default XDebuggerTreeNodeHyperlink getUserTypeRenderersLink(String typeRendererId) { return null; }

  class PyAsyncValue<T> {
    private final PyDebugValue debugValue;
    private final PyDebugCallback<T> callback;

    public PyAsyncValue(PyDebugValue debugValue, PyDebugCallback<T> callback) {
      this.debugValue = debugValue;
      this.callback = callback;
    }

    public PyDebugValue getDebugValue() { return debugValue; }

    public PyDebugCallback<T> getCallback() { return callback; }
  }
}
