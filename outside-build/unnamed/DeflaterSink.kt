/*
 * Compresses the bytes written into it with a Deflater and hands the output to a buffered sink.
 * write gives each head segment of the source to the deflater and calls drain, which deflates
 * straight into the tail segment of the sink's buffer and emits complete segments. flush drains
 * with a sync flush and then flushes the sink. close finishes the stream, ends the deflater and
 * closes the sink, and does so only once.
 */
package unnamed

import java.util.zip.Deflater
import org.codehaus.mojo.animal_sniffer.IgnoreJRERequirement

class DeflaterSink(private val sink: BufferedSink, private val deflater: Deflater) : Sink {
    private var closed = false

    @IgnoreJRERequirement
    fun drain(syncFlush: Boolean) {
        val buffer = sink.buffer
        while (true) {
            // Output is written directly into the free room of the tail segment, from limit up to
            // Segment.SIZE.
            val s = buffer.writableSegment(1)
            val deflated = if (syncFlush) {
                deflater.deflate(s.data, s.limit, Segment.SIZE - s.limit,
                    Deflater.SYNC_FLUSH)
            } else {
                deflater.deflate(s.data, s.limit, Segment.SIZE - s.limit)
            }

            if (deflated > 0) {
                s.limit += deflated
                buffer.setSize(buffer.size() + deflated.toLong())
                sink.emitCompleteSegments()
            } else if (deflater.needsInput()) {
                // A tail segment that got no output is unlinked and recycled, so the buffer is not
                // left holding an empty segment.
                if (s.pos == s.limit) {
                    buffer.head = s.pop()
                    SegmentPool.recycle(s)
                }
                return
            }
        }
    }

    override fun write(source: Buffer, byteCount: Long) {
        checkOffsetAndCount(source.size(), 0, byteCount)
        var remaining = byteCount
        while (remaining > 0) {
            // Share bytes from the head segment of 'source' with the deflater.
            val head = source.head!!
            // Example: writing 5000 bytes while the head segment holds 3000 readable bytes
            // deflates 3000 on this pass and the remaining 2000 from the next segment.
            val toDeflate = minOf(remaining, head.limit - head.pos).toInt()
            deflater.setInput(head.data, head.pos, toDeflate)

            // Deflate those bytes into sink.
            drain(false)

            // Mark those bytes as read.
            source.setSize(source.size() - toDeflate)
            head.pos += toDeflate
            if (head.pos == head.limit) {
                source.head = head.pop()
                SegmentPool.recycle(head)
            }

            remaining -= toDeflate.toLong()
        }
    }

    override fun flush() {
        drain(true)
        sink.flush()
    }

    fun finishDeflater() {
        deflater.finish()
        drain(false)
    }

    override fun close() {
        if (closed) return

        // Emit deflated data to the underlying sink. If this fails, we still need
        // to close the deflater and the sink; otherwise we risk leaking resources.
        var thrown: Throwable? = null
        // Each of the three steps runs even if an earlier one throws. The first error is kept and
        // rethrown only after closed is set, so a second close does nothing.
        try {
            finishDeflater()
        } catch (e: Throwable) {
            thrown = e
        }

        try {
            deflater.end()
        } catch (e: Throwable) {
            if (thrown == null) thrown = e
        }

        try {
            sink.close()
        } catch (e: Throwable) {
            if (thrown == null) thrown = e
        }

        closed = true
        if (thrown != null) throw thrown
    }

    override fun timeout(): Timeout = sink.timeout()

    override fun toString() = "DeflaterSink($sink)"
}
