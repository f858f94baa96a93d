// Stand-in for the scientific plug-in's coroutine scope of the plots tool window.
package com.intellij.python.scientific.utils

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

class PlotsCoroutinesService {
  object Utils {
    val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
  }
}
