// Stand-in for the host's project: a folder with its own services (plugin.xml's projectService and
// light @Service classes), message bus and user data; the stand-in host's example and tests open one.
package com.intellij.openapi.project.impl

import com.intellij.ide.plugins.ComponentContainer
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.util.UserDataHolderBase
import com.intellij.util.messages.MessageBus
import com.jetbrains.python.sdk.pythonSdk
import java.nio.file.Path
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob

class ProjectImpl(private val baseDir: Path) : UserDataHolderBase(), Project {
  private val container = object : ComponentContainer("project") {
    override fun constructorArguments(): List<Any> = listOf(this@ProjectImpl, CoroutineScope(SupervisorJob()))
  }
  @Volatile private var disposed = false

  init {
    // One module on the project's folder, its SDK the Python plug-in's (the interpreter of -Dpython.interpreter)
    val module = com.intellij.openapi.module.ModuleManager.getInstance(this).newModule(baseDir.resolve("${baseDir.fileName}.iml").toString(), "PYTHON_MODULE")
    com.intellij.openapi.roots.ModuleRootManager.getInstance(module).apply {
      contentRoots = listOfNotNull(com.intellij.openapi.vfs.LocalFileSystem.getInstance().refreshAndFindFileByNioFile(baseDir)).toTypedArray()
      sdk = module.pythonSdk
    }
    ProjectManager.getInstance().projectOpened(this)
  }

  override fun getName(): String = baseDir.fileName.toString()
  override fun getBasePath(): String = baseDir.toString()
  override fun isDisposed(): Boolean = disposed
  override fun isDefault(): Boolean = false

  @Suppress("UNCHECKED_CAST")
  override fun <T> getService(serviceClass: Class<T>): T = container.getService(serviceClass as Class<Any>) as T
  override fun getMessageBus(): MessageBus = container.getMessageBus()

  override fun dispose() {
    disposed = true
    container.dispose()
    ProjectManager.getInstance().projectClosed(this)
  }
}
