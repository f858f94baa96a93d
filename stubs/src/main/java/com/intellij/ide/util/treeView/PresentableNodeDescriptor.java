// Stand-in for the host's presentable node descriptor: a node whose look is filled into a PresentationData.
package com.intellij.ide.util.treeView;

import com.intellij.ide.projectView.PresentationData;
import com.intellij.openapi.project.Project;
import com.intellij.ui.SimpleTextAttributes;

public abstract class PresentableNodeDescriptor<E> extends NodeDescriptor<E> {
  private PresentationData myPresentation = new PresentationData();

  protected PresentableNodeDescriptor(Project project, NodeDescriptor<?> parentDescriptor) {
    super(project, parentDescriptor);
  }

  @Override
  public boolean update() {
    PresentationData presentation = new PresentationData();
    update(presentation);
    if (presentation.getIcon() == null && getIcon() != null) presentation.setIcon(getIcon());
    boolean changed = !presentation.equals(myPresentation);
    myPresentation = presentation;
    return changed;
  }

  protected abstract void update(PresentationData presentation);

  public final PresentationData getPresentation() { return myPresentation; }

  public static class ColoredFragment {
    private final String myText;
    private final String myToolTip;
    private final SimpleTextAttributes myAttributes;

    public ColoredFragment(String text, SimpleTextAttributes attributes) { this(text, null, attributes); }
    public ColoredFragment(String text, String toolTip, SimpleTextAttributes attributes) {
      myText = text;
      myToolTip = toolTip;
      myAttributes = attributes;
    }

    public String getText() { return myText; }
    public String getToolTip() { return myToolTip; }
    public SimpleTextAttributes getAttributes() { return myAttributes; }
  }
}
