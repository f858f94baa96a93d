// Stand-in for the host's placement of a badge dot on an icon, as fractions of its width and height.
package com.intellij.ui;

public class BadgeDotProvider {
  private final double x;
  private final double y;

  public BadgeDotProvider() { this(1, 0); }
  public BadgeDotProvider(double x) { this(x, 0); }
  public BadgeDotProvider(double x, double y) {
    this.x = x;
    this.y = y;
  }

  public double getX() { return x; }
  public double getY() { return y; }
}
