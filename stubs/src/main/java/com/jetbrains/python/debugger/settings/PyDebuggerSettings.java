// Stand-in for the host Python debugger's settings.
package com.jetbrains.python.debugger.settings;

import com.intellij.openapi.application.ApplicationManager;

/**
 * In-memory settings defaulting to simplified view on, SYNC value loading and return-value
 * watching off.
 */
public class PyDebuggerSettings {
  private boolean simplifiedView = true;
  private boolean watchReturnValues;

  public static PyDebuggerSettings getInstance() {
    return ApplicationManager.getApplication().getService(PyDebuggerSettings.class);
  }

  public boolean isSimplifiedView() { return simplifiedView; }

  public void setSimplifiedView(boolean simplifiedView) { this.simplifiedView = simplifiedView; }

  public enum PyValuesPolicy { SYNC, ASYNC, ON_DEMAND }

  private PyValuesPolicy valuesPolicy = PyValuesPolicy.SYNC;

  public PyValuesPolicy getValuesPolicy() { return valuesPolicy; }

  public void setValuesPolicy(PyValuesPolicy valuesPolicy) { this.valuesPolicy = valuesPolicy; }

  public boolean isWatchReturnValues() { return watchReturnValues; }

  public void setWatchReturnValues(boolean watchReturnValues) { this.watchReturnValues = watchReturnValues; }
}
