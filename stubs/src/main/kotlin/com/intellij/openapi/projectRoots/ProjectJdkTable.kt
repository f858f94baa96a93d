// Stand-in for the host's SDK table: the SDKs known to the application and listeners of their changes.
package com.intellij.openapi.projectRoots

import java.util.EventListener

open class ProjectJdkTable {
  private val sdks = mutableListOf<Sdk>()

  open fun getAllJdks(): Array<Sdk> = synchronized(sdks) { sdks.toTypedArray() }

  open fun findJdk(name: String, type: String): Sdk? = getAllJdks().firstOrNull { it.name == name && it.sdkType.name == type }

  /** Creates an SDK of the type; it is not added to the table. */
  open fun createSdk(name: String, sdkType: SdkType): Sdk = object : Sdk {
    override fun getName(): String = name
    override fun getHomePath(): String? = null
    override fun getSdkType(): SdkType = sdkType
    override fun toString(): String = name
  }

  interface Listener : EventListener {
    fun jdkAdded(jdk: Sdk) {}
    fun jdkRemoved(jdk: Sdk) {}
    fun jdkNameChanged(jdk: Sdk, previousName: String) {}
  }

  companion object {
    private val instance = ProjectJdkTable()
    @JvmStatic fun getInstance(): ProjectJdkTable = instance
  }
}
