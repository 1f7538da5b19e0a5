/*
 * Strips the query string and /r/WxH segments, then swaps webp for jpg, so
 * "h/r/300x400/a.webp?v=1" becomes "h/a.jpg".
 */
package unnamed

fun normalizeThumbnail(thumb: String): String {
    return thumb.replace("\\?.+".toRegex(), "")
        .replace("\\/r\\/\\d+x\\d+".toRegex(), "")
        .replace("webp", "jpg")
        .trim()
}
