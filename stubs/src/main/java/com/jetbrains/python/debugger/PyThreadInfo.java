// Stand-in for the host Python debugger's description of a debuggee thread and its frames.
package com.jetbrains.python.debugger;

import java.util.List;

/**
 * Holds a thread's id, name, stop reason, message and frames; only frames are replaceable.
 */
public class PyThreadInfo {
  private final String id;
  private final String name;
  private List<PyStackFrameInfo> frames;
  private final int stopReason;
  private final String message;

  public PyThreadInfo(String id, String name, List<PyStackFrameInfo> frames, int stopReason, String message) {
    this.id = id;
    this.name = name;
    this.frames = frames;
    this.stopReason = stopReason;
    this.message = message;
  }

  public String getId() { return id; }

  public String getName() { return name; }

  public List<PyStackFrameInfo> getFrames() { return frames; }

  public void updateFrames(List<PyStackFrameInfo> frames) { this.frames = frames; }

  public int getStopReason() { return stopReason; }

  public String getMessage() { return message; }
}
