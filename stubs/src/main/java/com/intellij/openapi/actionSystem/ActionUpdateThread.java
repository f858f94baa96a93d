// Stand-in for the host's choice of thread on which an action's update runs.
package com.intellij.openapi.actionSystem;

public enum ActionUpdateThread { BGT, EDT }
