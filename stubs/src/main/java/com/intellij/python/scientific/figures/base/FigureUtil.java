// Stand-in for the scientific plug-in's figure helpers: decodes image bytes.
package com.intellij.python.scientific.figures.base;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import javax.imageio.ImageIO;

public final class FigureUtil {
  /** The image the bytes (PNG, JPEG, ...) encode. */
  public static BufferedImage fromRawBytes(byte[] bytes) throws IOException {
    BufferedImage image = ImageIO.read(new ByteArrayInputStream(bytes));
    if (image == null) throw new IOException("The data is not an image in a known format");
    return image;
  }
}
