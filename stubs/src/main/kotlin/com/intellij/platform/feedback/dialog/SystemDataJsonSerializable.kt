// Stand-in for the host's system data that a feedback report carries.
package com.intellij.platform.feedback.dialog

interface SystemDataJsonSerializable
