// Stand-in for the host's answer to "a process is still running on close".
package com.intellij.ide;

public enum ProcessCloseConfirmation { TERMINATE, DISCONNECT, ASK }
