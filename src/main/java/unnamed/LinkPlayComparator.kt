/*
 * Sorts LinkPlay by ascending quality: 720 vs 1080 compares -1080 with -720, which is negative, so
 * 720 comes first.
 */
package unnamed

import xyz.bralenix.animetv.model.LinkPlay

class LinkPlayComparator : Comparator<LinkPlay> {
  override fun compare(p0: LinkPlay, p1: LinkPlay): Int {
    return compareValues(-p1.quality, -p0.quality)
  }

}
