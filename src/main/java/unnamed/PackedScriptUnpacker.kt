package unnamed

/**
 * Unpacks a player script packed as eval(function(p,a,c,k,e,d){...}('payload',radix,count,
 * 'w0|w1|...'.split('|'),...)): each word of the payload is a number in that radix that indexes
 * the word list; an empty entry keeps the word as written.
 */
class PackedScriptUnpacker(private val packed: String) {
    fun unpack(): String {
        val args = Regex("\\}\\('(.*)',\\s*(\\d+),\\s*(\\d+),\\s*'(.*?)'\\.split\\('\\|'\\)", RegexOption.DOT_MATCHES_ALL)
            .find(packed) ?: return ""
        val payload = args.groupValues[1].replace("\\'", "'").replace("\\\\", "\\")
        val radix = args.groupValues[2].toInt()
        val words = args.groupValues[4].split("|")
        return Regex("\\b\\w+\\b").replace(payload) { word ->
            val index = decode(word.value, radix)
            if (index in words.indices && words[index].isNotEmpty()) words[index] else word.value
        }
    }

    // Digits 0-9, then a-z, then A-Z, as the packer writes radixes up to 62.
    private fun decode(word: String, radix: Int): Int {
        var value = 0
        for (c in word) {
            val digit = when (c) {
                in '0'..'9' -> c - '0'
                in 'a'..'z' -> c - 'a' + 10
                in 'A'..'Z' -> c - 'A' + 36
                else -> return -1
            }
            if (digit >= radix) return -1
            value = value * radix + digit
        }
        return value
    }
}
