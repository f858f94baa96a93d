// Stand-in for the host's marker of things that may run while indexes are being built.
package com.intellij.openapi.project;

public interface DumbAware {
}
