// Stand-in for the host's SDK type: the kind of an SDK, known by name.
package com.intellij.openapi.projectRoots;

public abstract class SdkType {
  private final String name;

  protected SdkType(String name) { this.name = name; }

  public String getName() { return name; }
}
