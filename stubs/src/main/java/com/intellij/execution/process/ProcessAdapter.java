// Stand-in for the host's process listener adapter: a listener that ignores every event by default.
package com.intellij.execution.process;

public abstract class ProcessAdapter implements ProcessListener {
}
