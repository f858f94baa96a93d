/*
 * Stores a cell's execution start and end times as strings under the "ExecuteTime" metadata key
 * and converts them to and from ZonedDateTime. Times are written in UTC and read back in the
 * system default zone. Failed conversions are logged and return null. A null JSON node yields an
 * empty instance.
 */
package com.intellij.jupyter.core.jupyter.nbformat.metadata

import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.annotation.JsonPropertyOrder
import com.fasterxml.jackson.databind.JsonNode
import com.intellij.jupyter.core.jackson
import java.text.MessageFormat
import java.time.DateTimeException
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.ZonedDateTime
import java.time.format.DateTimeParseException

/**
 * Null start or end times are left out of the written JSON.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder("endTime", "startTime")
data class ExecutionTimeMetadata(
  @JsonProperty(value = "start_time") var startTime: String? = null,
  @JsonProperty(value = "end_time") var endTime: String? = null) {

  companion object {
    const val keyExecutionTimeMeta = "ExecuteTime"

    fun createExecutionMetadata(node: JsonNode?): ExecutionTimeMetadata {
      return node?.let { jackson.treeToValue(it, ExecutionTimeMetadata::class.java) } ?: ExecutionTimeMetadata()
    }

    fun formattingExecutionTime(executionTime: ZonedDateTime?): String? {
      return try {
        // For example, 10:00 at offset +02:00 is written as 08:00 with a Z offset.
        executionTime?.withZoneSameInstant(ZoneOffset.UTC)?.toString()
      }
      catch (ex: DateTimeException) {
        LOG.error(MessageFormat.format(ERROR_PARSE_MSG, executionTime, ex.message))
        null
      }
    }

    fun parseExecutionMetadata(executionTime: String): ZonedDateTime? {
      return try {
        // Parsing expects the ISO zoned form, such as the output of formattingExecutionTime. Other
        // text throws DateTimeParseException.
        ZonedDateTime.parse(executionTime).withZoneSameInstant(ZoneId.systemDefault())
      }
      catch (ex: DateTimeParseException) {
        LOG.error(MessageFormat.format(ERROR_PARSE_MSG, executionTime, ex.message))
        null
      }
    }
  }
}
