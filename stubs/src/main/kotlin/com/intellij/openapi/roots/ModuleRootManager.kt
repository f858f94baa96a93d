// Stand-in for the host's module roots: a module's SDK and content roots.
package com.intellij.openapi.roots

import com.intellij.openapi.module.Module
import com.intellij.openapi.projectRoots.Sdk
import com.intellij.openapi.vfs.VirtualFile
import java.util.WeakHashMap

open class ModuleRootManager(val module: Module) {
  open var sdk: Sdk? = null
  open var contentRoots: Array<VirtualFile> = emptyArray()

  companion object {
    private val managers = WeakHashMap<Module, ModuleRootManager>()
    @JvmStatic fun getInstance(module: Module): ModuleRootManager =
      synchronized(managers) { managers.getOrPut(module) { ModuleRootManager(module) } }
  }
}
