// Stand-in for the host's image inverter: swaps an image's light and dark tones for a dark editor.
package com.intellij.notebooks.visualization.r.inlays.components;

import java.awt.Color;
import java.awt.image.BufferedImage;

public class ImageInverter {
  private final Color foreground;
  private final Color background;

  public ImageInverter(Color foreground, Color background) {
    this.foreground = foreground;
    this.background = background;
  }

  /** True when the image is mostly light, so it would glare on the dark background. */
  public boolean shouldInvert(BufferedImage image) {
    long sum = 0;
    int count = 0;
    for (int y = 0; y < image.getHeight(); y += Math.max(1, image.getHeight() / 64)) {
      for (int x = 0; x < image.getWidth(); x += Math.max(1, image.getWidth() / 64)) {
        sum += luminance(image.getRGB(x, y));
        count++;
      }
    }
    return count > 0 && sum / count > 127;
  }

  public BufferedImage invert(BufferedImage image) {
    BufferedImage result = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_ARGB);
    for (int y = 0; y < image.getHeight(); y++) {
      for (int x = 0; x < image.getWidth(); x++) {
        int argb = image.getRGB(x, y);
        int alpha = argb >>> 24;
        result.setRGB(x, y, (alpha << 24) | (~argb & 0xFFFFFF));
      }
    }
    return result;
  }

  private static int luminance(int rgb) {
    int r = (rgb >> 16) & 0xFF, g = (rgb >> 8) & 0xFF, b = rgb & 0xFF;
    return (r * 299 + g * 587 + b * 114) / 1000;
  }
}
