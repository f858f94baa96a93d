/*
 * Converts the contents API's ISO-8601 last-modified text, with its offset, into a ZonedDateTime
 * for Jackson.
 */
package com.intellij.jupyter.core.jupyter.connections.filecontentsapi

import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.databind.DeserializationContext
import com.fasterxml.jackson.databind.JsonDeserializer
import java.time.ZonedDateTime

internal class DateDeserializer : JsonDeserializer<ZonedDateTime>() {
  /**
   * A null parser gives null; otherwise the current token's text is parsed, and malformed text
   * throws from ZonedDateTime.parse.
   */
  override fun deserialize(p: JsonParser?, ctxt: DeserializationContext?): ZonedDateTime? = p?.run { parseLastModifiedField(text) }

  companion object {
    // "last_modified": "2021-07-14T14:17:40.703800+00:00"
    fun parseLastModifiedField(text: String): ZonedDateTime = ZonedDateTime.parse(text)
  }
}
