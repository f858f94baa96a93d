// Stand-in for the host's watch over the embedded browser's health; the stand-in host has no browser, so its status stays UNKNOWN.
package com.intellij.ui.jcef

import com.intellij.util.messages.Topic

class JBCefHealthMonitor {
  enum class Status { OK, UNKNOWN, UNHEALTHY, UNSUPPORTED }

  val status: Status get() = Status.UNKNOWN

  interface JBCefHealthCheckTopic {
    fun onHealthHealthStatusChanged(status: Status)

    companion object {
      val TOPIC: Topic<JBCefHealthCheckTopic> = Topic("JBCefHealthCheck", JBCefHealthCheckTopic::class.java)
    }
  }

  companion object {
    private val instance = JBCefHealthMonitor()

    @JvmStatic fun getInstance(): JBCefHealthMonitor = instance
  }
}
