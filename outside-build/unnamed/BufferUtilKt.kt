package unnamed

import java.io.EOFException

val HEX_DIGIT_BYTES: ByteArray = "0123456789abcdef".asUtf8ToByteArray()

/** Reads a line that ends at [newline], dropping a '\r' right before it. */
@Throws(EOFException::class)
fun Buffer.readUtf8Line(newline: Long): String {
  // newline is the index of '\n'. For "ab\r\n", newline is 3: this reads "ab" and skips 2 bytes.
  // Otherwise it reads newline bytes and skips the '\n'.
  if (newline > 0L && getByte(newline - 1L) == '\r'.code.toByte()) {
    val line = readUtf8(newline - 1L)
    skip(2L)
    return line
  }
  val line = readUtf8(newline)
  skip(1L)
  return line
}

/**
 * Returns the index of the longest option that prefixes the buffer, or -1. With selectTruncated,
 * it returns -2 when the data ends while an option could still match. No bytes are consumed.
 */
fun Buffer.select(options: Options, selectTruncated: Boolean = false): Int {
  val s = head
  if (s == null) {
    // In an empty buffer any option might still match.
    return if (selectTruncated) -2 else -1
  }

  var b = s.data
  var pos = s.pos
  var limit = s.limit
  var u: Segment? = s

  val trie = options.trie
  var result = -1
  var triePos = 0

  navigateTrie@ while (true) {
    // Each trie node starts with a scan/select word, then the option index ending here, or -1 for
    // none.
    val scanOrSelect = trie[triePos++]
    val possiblyResult = trie[triePos++]
    if (possiblyResult != -1) {
      result = possiblyResult
    }

    if (u == null) {
      break
    }

    val nextStep: Int
    if (scanOrSelect < 0) {
      // Scan: every byte of this prefix has to match the data.
      val scanEnd = triePos + -1 * scanOrSelect
      while (true) {
        val byteToScan = b[pos++].toInt() and 0xff
        if (byteToScan != trie[triePos++]) {
          return result
        }
        val last = triePos == scanEnd

        if (pos == limit) {
          // This segment is used up; go on with the next one.
          u = u!!.next!!
          pos = u.pos
          b = u.data
          limit = u.limit
          if (u === s) {
            if (!last) {
              break@navigateTrie // The data ran out before the scan was done.
            }
            u = null // We wrapped around to the first segment.
          }
        }

        if (last) {
          nextStep = trie[triePos]
          break
        }
      }
    } else {
      // Select: one byte of data picks one of the choices.
      val selectChoiceCount = scanOrSelect
      val byteToSelect = b[pos++].toInt() and 0xff
      val selectEnd = triePos + selectChoiceCount
      while (true) {
        if (triePos == selectEnd) {
          return result // None of the choices matches the data.
        }
        if (byteToSelect == trie[triePos]) {
          nextStep = trie[triePos + selectChoiceCount]
          break
        }
        triePos++
      }

      if (pos == limit) {
        u = u.next!!
        pos = u.pos
        b = u.data
        limit = u.limit
        if (u === s) {
          u = null // We wrapped around to the first segment.
        }
      }
    }

    if (nextStep >= 0) {
      return nextStep // Fully matched a result.
    }

    triePos = -nextStep // Go on at the node this step points to.
  }

  // Reached only when the data ran out partway through a match.
  if (selectTruncated) {
    return -2
  }

  return result
}
