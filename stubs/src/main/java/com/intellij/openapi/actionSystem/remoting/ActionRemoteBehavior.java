// Stand-in for the host's places where an action may run in a split (frontend/backend) setup.
package com.intellij.openapi.actionSystem.remoting;

public enum ActionRemoteBehavior { FrontendOnly, BackendOnly, FrontendOtherwiseBackend, FrontendThenBackend, Duplicated, Disabled }
