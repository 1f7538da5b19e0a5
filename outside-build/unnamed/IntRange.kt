/*
 * Models a closed Int interval with step 1 on top of IntProgression, with start and endInclusive
 * reading first and last.
 */
package unnamed

class IntRange(start: Int, endInclusive: Int) : IntProgression(start, endInclusive, 1), Bounds<Int> {
  public override val endInclusive: Int get() = last
  override val start: Int get() = first
  override fun isEmpty(): Boolean = first > last

  companion object {
    /** An empty range of values of type Int. */
    val EMPTY: IntRange = IntRange(1, 0)
  }
  override fun equals(other: Any?): Boolean =
    other is IntRange && (isEmpty() && other.isEmpty() || first == other.first && last == other.last)
  /**
   * Every empty range hashes to -1 to match equals, which treats any two empty ranges as equal, so
   * 1..0 equals 5..2.
   */
  override fun hashCode(): Int =
    if (isEmpty()) -1 else 31 * first + last
  operator fun contains(value: Int): Boolean = first <= value && value <= last
  override fun toString(): String = "$first..$last"
}
