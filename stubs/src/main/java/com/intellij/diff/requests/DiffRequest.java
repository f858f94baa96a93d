// Stand-in for the host's request to show a diff.
package com.intellij.diff.requests;

import com.intellij.openapi.util.UserDataHolderBase;

public abstract class DiffRequest extends UserDataHolderBase {
  public abstract String getTitle();
}
