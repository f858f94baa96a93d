// Stand-in for the host Python plug-in's data view tool window of a project, which shows a debugger value as a table;
// here it keeps the values it was asked to show, the last one current.
package com.jetbrains.python.debugger.containerview

import com.intellij.openapi.project.Project
import com.jetbrains.python.debugger.PyDebugValue
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

class PyDataView private constructor() {
  val shownValues: MutableList<PyDebugValue> = CopyOnWriteArrayList()

  fun show(value: PyDebugValue) {
    shownValues.add(value)
  }

  companion object {
    private val instances = ConcurrentHashMap<Project, PyDataView>()

    fun getInstance(project: Project): PyDataView = instances.computeIfAbsent(project) { PyDataView() }
  }
}
