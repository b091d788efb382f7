// Stand-in for the host IDE platform's collections: a map that holds its values weakly.
package com.intellij.util.containers

import java.lang.ref.WeakReference

object ContainerUtil {
  fun <K, V : Any> createWeakValueMap(): MutableMap<K, V> = WeakValueMap()
}

private class WeakValueMap<K, V : Any> : AbstractMutableMap<K, V>() {
  private val map = HashMap<K, WeakReference<V>>()

  override val entries: MutableSet<MutableMap.MutableEntry<K, V>>
    @Synchronized get() {
      map.values.removeIf { it.get() == null }
      return map.mapValuesTo(LinkedHashMap()) { it.value.get()!! }.entries
    }

  @Synchronized
  override fun get(key: K): V? = map[key]?.get()

  @Synchronized
  override fun put(key: K, value: V): V? = map.put(key, WeakReference(value))?.get()
}
