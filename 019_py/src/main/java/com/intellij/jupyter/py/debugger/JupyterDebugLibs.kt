package com.intellij.jupyter.py.debugger

import com.jetbrains.python.PythonHelpersLocator

/**
 * Local folders of the helper libraries that the debugger and the variables view put on the
 * kernel's sys.path (or upload to a remote server): pydev, and the Jupyter debug helpers beside it.
 */
object JupyterDebugLibs {
  /**
   * Both paths are resolved inside the Python helpers folder: "pydev" for the debugger and
   * "jupyter_debug" for the Jupyter helpers.
   */
  fun getPythonHelper(): String = PythonHelpersLocator.findPathStringInHelpers("pydev")

  fun getJupyterHelper(): String = PythonHelpersLocator.findPathStringInHelpers("jupyter_debug")
}
