// Stand-in for the host Python debugger's description of one stack frame of a thread.
package com.jetbrains.python.debugger;

public class PyStackFrameInfo {
  private final String threadId;
  private final String id;
  private final String name;
  private final PySourcePosition position;

  public PyStackFrameInfo(String threadId, String id, String name, PySourcePosition position) {
    this.threadId = threadId;
    this.id = id;
    this.name = name;
    this.position = position;
  }

  public String getThreadId() { return threadId; }

  public String getId() { return id; }

  public String getName() { return name; }

  public PySourcePosition getPosition() { return position; }
}
