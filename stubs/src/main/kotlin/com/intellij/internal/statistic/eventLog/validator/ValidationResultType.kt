// Stand-in for the host's result of validating an event value.
package com.intellij.internal.statistic.eventLog.validator

enum class ValidationResultType { ACCEPTED, REJECTED }
