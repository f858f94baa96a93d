// Stand-in for the host's diff manager: the diff tools (the built-in side-by-side one and plugin.xml's
// diff.DiffTool extensions) and the choice of the tool that shows a request.
package com.intellij.diff;

import com.intellij.diff.requests.DiffRequest;
import com.intellij.diff.tools.simple.SimpleDiffTool;
import com.intellij.ide.plugins.PluginRegistry;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.project.Project;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;

public class DiffManager {
  private static final DiffManager INSTANCE = new DiffManager();

  public static DiffManager getInstance() { return INSTANCE; }

  /** plugin.xml's tools first, then the built-in side-by-side tool. */
  public List<DiffTool> getDiffTools() {
    List<DiffTool> tools = new ArrayList<>();
    for (Object extension : PluginRegistry.INSTANCE.extensions("com.intellij.diff.DiffTool")) tools.add((DiffTool)extension);
    tools.add(SimpleDiffTool.INSTANCE);
    return tools;
  }

  /** The first tool that can show the request and that no other tool able to show it suppresses. */
  public FrameDiffTool chooseTool(DiffContext context, DiffRequest request) {
    List<DiffTool> able = new ArrayList<>();
    for (DiffTool tool : getDiffTools()) if (tool instanceof FrameDiffTool && tool.canShow(context, request)) able.add(tool);
    List<Class<? extends DiffTool>> suppressed = new ArrayList<>();
    for (DiffTool tool : able) if (tool instanceof SuppressiveDiffTool s) suppressed.addAll(s.getSuppressedTools());
    for (DiffTool tool : able) {
      if (suppressed.stream().noneMatch(c -> c.isInstance(tool))) return (FrameDiffTool)tool;
    }
    return able.isEmpty() ? null : (FrameDiffTool)able.get(0);
  }

  public DiffRequestPanel createRequestPanel(Project project, Disposable parent, Window window) {
    // Ignores parent and window; the platform's panel is disposed together with parent.
    return new DiffRequestPanel(project);
  }
}
