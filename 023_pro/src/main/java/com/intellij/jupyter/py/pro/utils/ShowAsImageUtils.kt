package com.intellij.jupyter.py.pro.utils

import com.jetbrains.python.debugger.PyDebugValue
import java.awt.image.BufferedImage

/**
 * The kind of object shown as an image, under the names the show-as-image statistics allow:
 * arrays and tensors by library, figures, images, and "Other" for the rest.
 */
fun defineObjectType(debugValue: PyDebugValue): String = when (debugValue.type) {
  "ndarray" -> "NDArray"
  "EagerTensor" -> "EagerTensor"
  "SparseTensor" -> "SparseTensor"
  "ResourceVariable" -> "VariableTensor"
  "Tensor" -> "TorchTensor"
  "Figure" -> "Figure"
  "JpegImageFile", "PngImageFile", "Image" -> "Image"
  else -> "Other"
}

/**
 * Where the value comes from, told by its frame accessor's description: the Jupyter variables
 * view, the Python console, or else the Jupyter debugger. The caller appends "Popup" or "Button".
 */
fun defineFrameAccessorType(frameAccessor: String): String = when {
  // Matched by substring in this order: a description holding both names counts as JupyterVars,
  // and one holding neither as JupyterDebug.
  frameAccessor.contains("JupyterVarsFrameAccessor") -> "JupyterVars"
  frameAccessor.contains("PydevConsole") -> "PydevConsole"
  else -> "JupyterDebug"
}

/**
 * The name of a [BufferedImage] type constant, e.g. "TYPE_INT_RGB" for [BufferedImage.TYPE_INT_RGB];
 * "UNKNOWN_TYPE" for a value that is none of them.
 */
fun getBufferedImageTypeString(type: Int): String = when (type) {
  // The constants are distinct ints, so branch order does not matter; any other int, negative ones
  // included, maps to UNKNOWN_TYPE.
  BufferedImage.TYPE_CUSTOM -> "TYPE_CUSTOM"
  BufferedImage.TYPE_INT_RGB -> "TYPE_INT_RGB"
  BufferedImage.TYPE_INT_ARGB -> "TYPE_INT_ARGB"
  BufferedImage.TYPE_INT_ARGB_PRE -> "TYPE_INT_ARGB_PRE"
  BufferedImage.TYPE_INT_BGR -> "TYPE_INT_BGR"
  BufferedImage.TYPE_3BYTE_BGR -> "TYPE_3BYTE_BGR"
  BufferedImage.TYPE_4BYTE_ABGR -> "TYPE_4BYTE_ABGR"
  BufferedImage.TYPE_4BYTE_ABGR_PRE -> "TYPE_4BYTE_ABGR_PRE"
  BufferedImage.TYPE_USHORT_565_RGB -> "TYPE_USHORT_565_RGB"
  BufferedImage.TYPE_USHORT_555_RGB -> "TYPE_USHORT_555_RGB"
  BufferedImage.TYPE_BYTE_GRAY -> "TYPE_BYTE_GRAY"
  BufferedImage.TYPE_USHORT_GRAY -> "TYPE_USHORT_GRAY"
  BufferedImage.TYPE_BYTE_BINARY -> "TYPE_BYTE_BINARY"
  BufferedImage.TYPE_BYTE_INDEXED -> "TYPE_BYTE_INDEXED"
  else -> "UNKNOWN_TYPE"
}
