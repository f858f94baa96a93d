// Stand-in for the host's HTML view factory that asks its extensions for a view first, then the kit's own factory.
package com.intellij.util.ui;

import javax.swing.text.Element;
import javax.swing.text.View;
import javax.swing.text.ViewFactory;
import java.util.List;

public class ExtendableHTMLViewFactory implements ViewFactory {
  @FunctionalInterface
  public interface Extension {
    /** A view for the element, or null to leave it to the default view. */
    View invoke(Element element, View defaultView);
  }

  private final ViewFactory myBase;
  private final List<Extension> myExtensions;

  public ExtendableHTMLViewFactory(ViewFactory base, List<Extension> extensions) {
    myBase = base;
    myExtensions = extensions;
  }

  @Override
  public View create(Element elem) {
    View view = myBase.create(elem);
    for (Extension extension : myExtensions) {
      View replaced = extension.invoke(elem, view);
      if (replaced != null) return replaced;
    }
    return view;
  }
}
