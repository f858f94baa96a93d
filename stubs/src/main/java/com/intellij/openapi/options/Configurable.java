// Stand-in for the host's settings page: the name it is listed under.
package com.intellij.openapi.options;

public interface Configurable {
  String getDisplayName();
}
