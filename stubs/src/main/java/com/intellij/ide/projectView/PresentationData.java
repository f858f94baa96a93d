// Stand-in for the host's node presentation: text, coloured fragments, icon and text colour of a tree node.
package com.intellij.ide.projectView;

import com.intellij.ide.util.treeView.PresentableNodeDescriptor.ColoredFragment;
import com.intellij.ui.SimpleTextAttributes;
import javax.swing.Icon;
import java.awt.Color;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class PresentationData {
  private String myPresentableText;
  private Icon myIcon;
  private Color myForcedTextForeground;
  private final List<ColoredFragment> myColoredText = new ArrayList<>();

  public String getPresentableText() { return myPresentableText; }
  public void setPresentableText(String text) { myPresentableText = text; }
  public Icon getIcon() { return myIcon; }
  public void setIcon(Icon icon) { myIcon = icon; }
  public Color getForcedTextForeground() { return myForcedTextForeground; }
  public void setForcedTextForeground(Color color) { myForcedTextForeground = color; }
  public List<ColoredFragment> getColoredText() { return myColoredText; }
  public void addText(ColoredFragment fragment) { myColoredText.add(fragment); }
  public void addText(String text, SimpleTextAttributes attributes) { myColoredText.add(new ColoredFragment(text, attributes)); }

  @Override
  public boolean equals(Object o) {
    // Compares only these four fields; the host's presentation also holds a location string,
    // tooltip and more.
    if (!(o instanceof PresentationData other)) return false;
    return Objects.equals(myPresentableText, other.myPresentableText) && Objects.equals(myIcon, other.myIcon)
           && Objects.equals(myForcedTextForeground, other.myForcedTextForeground) && myColoredText.equals(other.myColoredText);
  }

  @Override
  public int hashCode() { return Objects.hash(myPresentableText, myIcon, myForcedTextForeground, myColoredText); }
}
