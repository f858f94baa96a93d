// Stand-in for the host's builder of HTML editor kits: a Swing HTML kit with extra view factories and a style sheet.
package com.intellij.util.ui;

import javax.swing.text.ViewFactory;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.StyleSheet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class HTMLEditorKitBuilder {
  private final List<ExtendableHTMLViewFactory.Extension> myExtensions = new ArrayList<>();
  private StyleSheet myStyleSheet;

  public HTMLEditorKitBuilder withViewFactoryExtensions(ExtendableHTMLViewFactory.Extension... extensions) {
    myExtensions.addAll(Arrays.asList(extensions));
    return this;
  }

  public HTMLEditorKitBuilder withStyleSheet(StyleSheet styleSheet) {
    myStyleSheet = styleSheet;
    return this;
  }

  /**
   * A plain Swing HTMLEditorKit, without the host kit's default view extensions and styles; with
   * no sheet set, Swing's shared default sheet is used.
   */
  public HTMLEditorKit build() {
    List<ExtendableHTMLViewFactory.Extension> extensions = List.copyOf(myExtensions);
    StyleSheet styleSheet = myStyleSheet;
    return new HTMLEditorKit() {
      @Override
      public ViewFactory getViewFactory() { return new ExtendableHTMLViewFactory(super.getViewFactory(), extensions); }

      @Override
      public StyleSheet getStyleSheet() { return styleSheet != null ? styleSheet : super.getStyleSheet(); }
    };
  }
}
