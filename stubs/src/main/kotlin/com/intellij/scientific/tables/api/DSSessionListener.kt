// Stand-in for the host tables plug-in's listener of the session that serves a table's commands.
package com.intellij.scientific.tables.api

interface DSSessionListener {
  fun sessionStopped()
}
