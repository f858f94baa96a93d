// Stand-in for the host's system data of a feedback report: the operating system and the Java runtime.
package com.intellij.platform.feedback.dialog

data class CommonFeedbackSystemData(val osVersion: String, val javaVersion: String) : SystemDataJsonSerializable {
  companion object {
    fun getCurrentData(): CommonFeedbackSystemData =
      CommonFeedbackSystemData("${System.getProperty("os.name")} ${System.getProperty("os.version")}", System.getProperty("java.version"))
  }
}
