// Stand-in for the host's choice whether a popup stays open after one of its actions is performed.
package com.intellij.openapi.actionSystem;

public enum KeepPopupOnPerform { Never, IfRequested, IfPreferred, Always }
