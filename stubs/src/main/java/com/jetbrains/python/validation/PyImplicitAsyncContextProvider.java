// Stand-in for the Python plug-in's extension telling whether a scope allows top-level await.
package com.jetbrains.python.validation;

import com.jetbrains.python.codeInsight.controlflow.ScopeOwner;

public interface PyImplicitAsyncContextProvider {
  boolean isImplicitAsyncContext(ScopeOwner scopeOwner);
}
