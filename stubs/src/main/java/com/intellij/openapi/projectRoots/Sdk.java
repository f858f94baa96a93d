// Stand-in for the host's SDK: a named interpreter or kit at a home path.
package com.intellij.openapi.projectRoots;

public interface Sdk {
  String getName();
  String getHomePath();
  SdkType getSdkType();
}
