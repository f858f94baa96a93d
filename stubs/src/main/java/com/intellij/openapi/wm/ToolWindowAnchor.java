// Stand-in for the host's tool window anchors: the window edge a tool window sits at.
package com.intellij.openapi.wm;

public enum ToolWindowAnchor { TOP, LEFT, BOTTOM, RIGHT }
