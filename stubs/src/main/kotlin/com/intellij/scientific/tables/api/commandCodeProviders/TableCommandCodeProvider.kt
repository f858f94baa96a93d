// Stand-in for the host tables plug-in's provider of the code that runs a table command in a language.
package com.intellij.scientific.tables.api.commandCodeProviders

import com.intellij.scientific.tables.api.command.TableCommand

interface TableCommandCodeProvider {
  fun getCommandCode(tableCommand: TableCommand): String
}
