// Stand-in for the host's component that puts its data into a data sink on request.
package com.intellij.openapi.actionSystem;

public interface UiDataProvider {
  void uiDataSnapshot(DataSink sink);
}
