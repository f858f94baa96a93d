package com.intellij.jupyter.core.jupyter.connections.auth.notebook

import com.intellij.credentialStore.OneTimeString
import com.intellij.jupyter.core.jupyter.connections.JupyterConnectionParameters
import kotlin.jvm.JvmStatic
import org.jetbrains.annotations.TestOnly

@TestOnly
class TestJupyterNotebookAuthUserInteraction : JupyterNotebookAuthUserInteraction {
  var passwordOrToken: (() -> Pair<String, Boolean>)? = null

  override suspend fun notebookLoginDialog(location: JupyterConnectionParameters.Location): Pair<OneTimeString, Boolean>? {
    val str = passwordOrToken?.invoke() ?: return null
    return OneTimeString(str.first) to str.second
  }

  companion object {
    @TestOnly
    @JvmStatic
    fun getInstance(): TestJupyterNotebookAuthUserInteraction {
      // Throws ClassCastException unless the registered service is this test class.
      return JupyterNotebookAuthUserInteraction.getInstance() as TestJupyterNotebookAuthUserInteraction
    }

    @TestOnly
    @JvmStatic
    fun <T> use(handler: (TestJupyterNotebookAuthUserInteraction) -> T): T {
      val aware = getInstance()
      try {
        return handler(aware)
      }
      finally {
        // Runs even when the handler throws, so a callback left over from one test never answers
        // another test's login.
        aware.passwordOrToken = null
      }
    }
  }
}
