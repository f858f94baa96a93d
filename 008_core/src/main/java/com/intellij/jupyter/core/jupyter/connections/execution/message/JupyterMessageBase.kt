/*
 * Wraps one Jupyter protocol message, held as a Jackson object tree plus optional binary buffers,
 * and exposes its header, parent header, content and channel as properties. These properties read
 * and write the tree under field names taken from the schema. Messages enter through parse, which
 * accepts either a text frame or a binary frame split by an offset table. They leave through
 * serialize, which produces the matching kind of frame. Equality and hashing depend only on the
 * header's message id.
 */
package com.intellij.jupyter.core.jupyter.connections.execution.message

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.node.ObjectNode
import com.intellij.jupyter.core.jackson
import com.intellij.jupyter.core.jupyter.nbformat.JupyterMetadataAwareBase
import com.intellij.util.io.toByteArray
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.IntBuffer

internal open class JupyterMessageBase(
  final override val json: ObjectNode,
  override val buffers: List<ByteArray>,
  internal val schema: JupyterProtocolSchema
) : JupyterMessage, JupyterMetadataAwareBase() {
  /**
   * Runs the base class's metadata lookup at construction, which can call createMetadata below;
   * because content is the whole json tree, any metadata created sits at the top level of the
   * message, not inside the message content.
   */
  init {
    orCreateMetadata
  }

  final override fun createMetadata(): ObjectNode {
    return content.putObject("metadata")
  }

  val metadata: ObjectNode?
    get() = content.get("metadata") as? ObjectNode

  /**
   * Each read wraps the stored node in a fresh header object; if the header field is missing or is
   * not an object, the cast throws.
   */
  override var header: JupyterMessageHeader
    get() = JupyterMessageHeaderBase(json.get(schema.headerFieldName) as ObjectNode, schema.JupyterProtocolHeaderSchema())
    set(value) {
      json.set<JsonNode>(schema.headerFieldName, value.json)
    }

  override var parentHeader: JupyterMessageHeader?
    get() {
      val parentHeaderJson = json.get(schema.parentHeaderFieldName)
      // An empty parent header object is reported as null, matching the setter, which stores an
      // empty object instead of removing the field.
      if (parentHeaderJson is ObjectNode && !parentHeaderJson.isEmpty) {
        return JupyterMessageHeaderBase(parentHeaderJson, schema.JupyterProtocolHeaderSchema())
      }
      else {
        return null
      }
    }
    set(value) {
      json.set<JsonNode>(schema.parentHeaderFieldName, value?.json ?: jackson.createObjectNode())
    }

  /**
   * A missing or non-object content field makes this cast throw.
   */
  override var messageContent: ObjectNode
    get() = json.get(schema.contentFieldName) as ObjectNode
    set(value) {
      json.set<JsonNode>(schema.contentFieldName, value)
    }

  override var channel: JupyterMessageChannel
    get() = JupyterMessageChannel.byValue(json.get(schema.channelFieldsName).asText())
    set(value) {
      json.put("channel", value.value)
    }

  override fun serialize(): WebSocketMessage = serialize(jackson::writeValueAsString)

  protected override val content: ObjectNode
    get() = json

  /**
   * The serializer lambda is inlined at each call site; with no buffers the JSON goes out as a
   * text frame, otherwise everything is packed into one binary frame.
   */
  inline fun serialize(jsonSerializer: (JsonNode) -> String): WebSocketMessage {
    val jsonString = jsonSerializer.invoke(json)

    if (buffers.isEmpty()) {
      return StringWebSocketMessage(jsonString)
    }

    // Binary layout: part count, offset of the JSON and of each buffer, then the JSON bytes and the buffers
    val jsonBytes = jsonString.toByteArray()
    // The header holds one int for the part count and one offset for each part, 4 bytes each. For
    // example, a 20-byte JSON and one 10-byte buffer give contentStart 12 and jsonEnd 32, so the
    // frame is 42 bytes and starts with the ints 2, 12, 32.
    val contentStart = Integer.BYTES * (2 + buffers.size)
    val jsonEnd = contentStart + jsonBytes.size
    val resultBuffer = ByteBuffer.allocate(jsonEnd + buffers.sumBy { it.size })
    resultBuffer.order(ByteOrder.BIG_ENDIAN)
    resultBuffer.putInt(buffers.size + 1)
    var offset = contentStart
    resultBuffer.putInt(offset)
    offset += jsonBytes.size
    buffers.forEach {
      resultBuffer.putInt(offset)
      offset += it.size
    }
    resultBuffer.put(jsonBytes)
    buffers.forEach { resultBuffer.put(it) }
    // Rewinds so the receiver reads from byte 0, not from the end where the puts left the
    // position.
    resultBuffer.rewind()
    return BytesWebSocketMessage(resultBuffer)
  }

  override fun toString(): String {
    return "JupyterMessage: ${jackson.writeValueAsString(json)}"
  }

  override fun equals(other: Any?): Boolean {
    // Only the message id decides equality; anything that is not a JupyterMessage is unequal.
    return this.header.messageId == (other as? JupyterMessage)?.header?.messageId ?: return false
  }

  /**
   * Hashes the same message id that equals compares, so equal messages hash alike.
   */
  override fun hashCode(): Int {
    return header.messageId.hashCode()
  }

  companion object {
    @JvmStatic
    fun parse(content: WebSocketMessage, schema: JupyterProtocolSchema): JupyterMessage {
      return when (content) {
        is StringWebSocketMessage -> JupyterMessageBase(jackson.readValue(content.string, ObjectNode::class.java), listOf(), schema)
        is BytesWebSocketMessage -> {
          val byteBuffer = content.bytes
          // The offset table is read big-endian, which is the order serialize writes and the
          // default order of a new ByteBuffer.
          assert(byteBuffer.order() == ByteOrder.BIG_ENDIAN)
          val buffer = byteBuffer.asIntBuffer()

          val offsets = readOffsets(buffer)
          // Fills the free last slot with the buffer's limit, so each adjacent pair of offsets
          // bounds one part; the check below rejects a negative first offset and decreasing
          // offsets.
          offsets[offsets.size - 1] = content.bytes.limit()
          require(offsets[0] >= 0 && offsets.asSequence().zipWithNext().all { (start, end) -> start <= end }) {
            "Invalid part offsets in binary message"
          }
          val buffers = offsets
            .asSequence()
            .zipWithNext { start: Int, end: Int ->
              content.bytes.limit(end)
              // The limit was set to end first, so moving the position to start, which is not past
              // end, cannot fail; slice shares the bytes in between without copying, and the
              // source buffer keeps the changed position and limit.
              content.bytes.position(start)
              content.bytes.slice()
            }
            .toList()

          // The first part is parsed as the JSON message and every later part becomes a buffer.
          JupyterMessageBase(
            jackson.readValue(buffers[0].toByteArray(), ObjectNode::class.java),
            buffers.drop(1).map { it.toByteArray() }.toList(),
            schema
          )
        }
      }
    }

    // The last slot is left free for the end position of the final part
    @JvmStatic
    private fun readOffsets(intBuffer: IntBuffer): IntArray {
      val count = intBuffer.get()
      // The count must be at least one, for the JSON part, and no larger than the ints left, so a
      // corrupt count fails before the array is allocated.
      require(count in 1..intBuffer.remaining()) { "Invalid part count in binary message: $count" }
      val offsets = IntArray(count + 1)
      for (i in 0 until (offsets.size - 1)) {
        offsets[i] = intBuffer.get()
      }
      return offsets
    }
  }
}
