// Stand-in for the host's SDK: a named interpreter or kit at a home path.
package com.intellij.openapi.projectRoots;

public interface Sdk {
  String getName();
  String getHomePath();
  SdkType getSdkType();
  /** The version the SDK reports, such as "Python 3.11.2"; null when it reports none. */
  default String getVersionString() { return null; }
  /** Data the SDK's type keeps for it; none for a plain local SDK. */
  default SdkAdditionalData getSdkAdditionalData() { return null; }
}
