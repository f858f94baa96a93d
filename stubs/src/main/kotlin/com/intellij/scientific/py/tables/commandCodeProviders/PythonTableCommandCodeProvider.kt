// Stand-in for the host Python tables plug-in's writer of the Python code that runs a table command.
package com.intellij.scientific.py.tables.commandCodeProviders

import com.intellij.scientific.py.tables.api.PyDevdID
import com.intellij.scientific.tables.api.command.TableCommand
import com.intellij.scientific.tables.api.commandCodeProviders.TableCommandCodeProvider

class PythonTableCommandCodeProvider(val pydevdId: PyDevdID) : TableCommandCodeProvider {
  /**
   * Always throws in this stub, while the plug-in's provider returns the Python code that runs the
   * command.
   */
  override fun getCommandCode(tableCommand: TableCommand): String =
    throw UnsupportedOperationException("stand-in host: no Python code for table command $tableCommand")
}
