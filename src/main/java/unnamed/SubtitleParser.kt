/*
 * Turns a subtitle file into a cue list sorted by start time and emits it once. subscribe picks
 * the XML or the line-based path from the constructor flag; the line path drops a leading
 * byte-order mark and looks for "-->" timing rows, taking the following non-blank lines as text.
 * Both paths convert times to milliseconds through parseClock or secondsToMillis and strip markup
 * tags from the cue text.
 */
package unnamed

import io.reactivex.ObservableEmitter
import io.reactivex.ObservableOnSubscribe

import org.w3c.dom.Element

import java.io.File
import javax.xml.parsers.DocumentBuilderFactory

/**
 * Reads a subtitle file into cues sorted by start. SRT (also WebVTT) blocks, or timed-text XML:
 * <text> or <p> elements carrying start/dur (seconds), t/d (milliseconds) or begin/end/dur
 * (clock times).
 */
class SubtitleParser(private val file: File, private val xml: Boolean) : ObservableOnSubscribe<List<SubtitleCue>> {

    override fun subscribe(emitter: ObservableEmitter<List<SubtitleCue>>) {
        val cues = if (xml) parseXml(file) else parseSrt(file.readText().removePrefix("\uFEFF"))
        emitter.onNext(cues.sortedBy { it.start })
        emitter.onComplete()
    }

    companion object {
        private val tag = Regex("<[^>]+>")

        fun parseSrt(text: String): List<SubtitleCue> {
            val cues = ArrayList<SubtitleCue>()
            // CRLF and lone CR become LF so that the split works for files from any platform.
            val lines = text.replace("\r\n", "\n").replace('\r', '\n').split("\n")
            var i = 0
            while (i < lines.size) {
                // A line that does not split into exactly two parts around "-->" is skipped, which
                // passes over cue numbers, a WEBVTT header and blank lines.
                val times = lines[i].split("-->")
                i++
                if (times.size != 2) continue
                val body = StringBuilder()
                // Text runs until the first blank line or the end of input; lines are trimmed and
                // joined with newlines.
                while (i < lines.size && lines[i].isNotBlank()) {
                    if (body.isNotEmpty()) body.append('\n')
                    body.append(lines[i].trim())
                    i++
                }
                val start = parseClock(times[0])
                // The end side may carry cue settings after a space, e.g. "00:00:05.000
                // align:start", so only its first word is read as a time.
                val end = parseClock(times[1].trim().substringBefore(' '))
                // A block whose start or end cannot be read is dropped; tags such as <i> are
                // removed from the text.
                if (start >= 0 && end >= 0) cues.add(SubtitleCue(start, end, body.toString().replace(tag, "")))
            }
            return cues
        }

        fun parseXml(file: File): List<SubtitleCue> {
            val cues = ArrayList<SubtitleCue>()
            // The "*" query returns every element in document order, so cues nested at any depth
            // are found.
            val nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getElementsByTagName("*")
            for (n in 0 until nodes.length) {
                val e = nodes.item(n) as Element
                // Only the cue elements; the timed words inside a cue are not cues of their own.
                if (e.tagName.substringAfter(':') != "p" && e.tagName != "text") continue
                val start: Int
                val end: Int
                when {
                    e.hasAttribute("start") -> {
                        start = secondsToMillis(e.getAttribute("start"))
                        // start and dur are seconds: start "1.5" with dur "2" gives 1500 to 3500;
                        // a missing dur gives a zero-length cue.
                        end = start + secondsToMillis(e.getAttribute("dur").ifEmpty { "0" })
                    }
                    e.hasAttribute("t") -> {
                        start = e.getAttribute("t").toDouble().toInt()
                        end = start + e.getAttribute("d").ifEmpty { "0" }.toDouble().toInt()
                    }
                    e.hasAttribute("begin") -> {
                        start = parseClock(e.getAttribute("begin"))
                        // When end is present it is used directly; otherwise dur, read as a clock
                        // value, is added to begin.
                        end = if (e.hasAttribute("end")) parseClock(e.getAttribute("end"))
                        else start + parseClock(e.getAttribute("dur"))
                    }
                    else -> continue
                }
                // textContent joins the text of all descendants, so words in nested timed elements
                // end up in one cue.
                cues.add(SubtitleCue(start, end, e.textContent.trim().replace(tag, "")))
            }
            return cues
        }

        /**
         * E.g. " 2.25 " gives 2250.
         */
        private fun secondsToMillis(value: String): Int = (value.trim().toDouble() * 1000).toInt()

        /** "01:02:03,456", "02:03.456" or "12.5s" in milliseconds; -1 when unreadable. */
        fun parseClock(value: String): Int {
            // Commas become dots so SRT's "00:01:02,500" reads like WebVTT's "00:01:02.500".
            val v = value.trim().replace(',', '.')
            // "12.5s" gives 12500.
            if (v.endsWith("s")) return v.removeSuffix("s").toDoubleOrNull()?.let { (it * 1000).toInt() } ?: -1
            var ms = 0.0
            for (part in v.split(':')) {
                // Each colon-separated part multiplies the total so far by 60: "02:03.5" gives
                // 2*60+3.5 = 123.5 seconds, returned as 123500.
                ms = ms * 60 + (part.toDoubleOrNull() ?: return -1)
            }
            return (ms * 1000).toInt()
        }
    }
}
