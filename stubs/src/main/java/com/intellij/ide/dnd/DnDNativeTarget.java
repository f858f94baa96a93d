// Stand-in for the host's drop target that takes data dragged in from outside the IDE (files).
package com.intellij.ide.dnd;

public interface DnDNativeTarget extends DnDTarget {
}
