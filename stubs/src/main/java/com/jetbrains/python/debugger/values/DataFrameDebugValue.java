// Stand-in for the host Python debugger's value of a data frame, with its columns.
package com.jetbrains.python.debugger.values;

import com.jetbrains.python.debugger.PyDebugValue;
import com.jetbrains.python.debugger.PyFrameAccessor;
import java.util.List;

/**
 * A PyDebugValue with a settable column list, null until setColumns is called.
 */
public class DataFrameDebugValue extends PyDebugValue {
  private List<String> columns;

  public DataFrameDebugValue(String name, String type, String typeQualifier, String value, boolean container, String shape,
                             boolean isReturnedVal, boolean isIPythonHidden, boolean errorOnEval, String typeRendererId,
                             PyFrameAccessor frameAccessor) {
    super(name, type, typeQualifier, value, container, shape, isReturnedVal, isIPythonHidden, errorOnEval, typeRendererId,
          frameAccessor);
  }

  public List<String> getColumns() { return columns; }

  public void setColumns(List<String> columns) { this.columns = columns; }
}
