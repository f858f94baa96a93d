// Stand-in for the host's shortcut of an action.
package com.intellij.openapi.actionSystem;

public abstract class Shortcut {
}
