/*
 * A TreeMap that forgets entries by how long ago they were put, not by key order, and can find the
 * entry with the nearest key.
 */
package ly.img.android.pesdk.utils

import java.util.TreeMap
import kotlin.math.abs

/**
 * A sorted map that holds at most [maxSize] entries: past that, the entries put longest ago are
 * forgotten first.
 */
class ForgettableTreeMap<K, V>(private val maxSize: Int) : TreeMap<K, V>() where K : Number, K : Comparable<K> {
  private val putOrder = LinkedHashSet<K>()

  override fun put(key: K, value: V): V? = super.put(key, value).also {
    // Putting a key again moves it to the newest end, so an updated entry is forgotten last.
    putOrder.remove(key)
    putOrder.add(key)
    // Example with maxSize 2: putting 1, 2 and then 3 forgets 1.
    while (size > maxSize) {
      putOrder.first().also { oldest -> putOrder.remove(oldest); remove(oldest) }
    }
  }

  override fun clear() {
    putOrder.clear()
    super.clear()
  }

  /** The entry whose key lies nearest to [key]; the lower one on a tie, null when empty. */
  fun nearestEntry(key: K): Map.Entry<K, V>? {
    val lower = floorEntry(key)
    val higher = ceilingEntry(key)
    return when {
      lower == null -> higher
      higher == null -> lower
      abs(key.toDouble() - lower.key.toDouble()) <= abs(higher.key.toDouble() - key.toDouble()) -> lower
      else -> higher
    }
  }
}
