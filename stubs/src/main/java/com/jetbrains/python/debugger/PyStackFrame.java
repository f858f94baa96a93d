// Stand-in for the host Python debugger's stack frame: its variables come from a frame accessor.
package com.jetbrains.python.debugger;

import com.intellij.openapi.project.Project;
import com.intellij.util.messages.Topic;
import com.intellij.xdebugger.XSourcePosition;
import com.intellij.xdebugger.frame.XCompositeNode;
import com.intellij.xdebugger.frame.XStackFrame;
import com.intellij.xdebugger.frame.XValueChildrenList;

/**
 * A frame whose children come from a synchronous loadFrame call on its accessor; a null result
 * shows as an empty list and a PyDebuggerException becomes the node's error message.
 */
public class PyStackFrame extends XStackFrame {
  public static final Topic<PyStackFrameRefreshedListener> TOPIC =
    Topic.create("PyStackFrameRefreshed", PyStackFrameRefreshedListener.class);

  private final Project project;
  private final PyFrameAccessor debugProcess;
  private final PyStackFrameInfo frameInfo;
  private final XSourcePosition position;

  public PyStackFrame(Project project, PyFrameAccessor debugProcess, PyStackFrameInfo frameInfo, XSourcePosition position) {
    this.project = project;
    this.debugProcess = debugProcess;
    this.frameInfo = frameInfo;
    this.position = position;
  }

  public Project getProject() { return project; }

  public PyFrameAccessor getFrameAccessor() { return debugProcess; }

  public String getThreadId() { return frameInfo.getThreadId(); }

  public String getFrameId() { return frameInfo.getId(); }

  public String getName() { return frameInfo.getName(); }

  @Override
  public XSourcePosition getSourcePosition() { return position; }

  @Override
  public void computeChildren(XCompositeNode node) {
    try {
      addChildren(node, debugProcess.loadFrame(this));
    }
    catch (PyDebuggerException e) {
      node.setErrorMessage(e.getMessage());
    }
  }

  protected void addChildren(XCompositeNode node, XValueChildrenList children) {
    node.addChildren(children == null ? XValueChildrenList.EMPTY : children, true);
  }

  public interface PyStackFrameRefreshedListener {
    void stackFrameRefreshed();
  }
}
