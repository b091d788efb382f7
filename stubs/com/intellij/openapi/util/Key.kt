// Stand-in for the host IDE platform: typed user-data keys and the holders that keep them.
package com.intellij.openapi.util

import java.util.concurrent.ConcurrentHashMap

class Key<T>(private val name: String) {
  override fun toString() = name
}

open class UserDataHolderBase {
  internal val userData = ConcurrentHashMap<Key<*>, Any>()

  @Suppress("UNCHECKED_CAST")
  fun <T> getUserData(key: Key<T>): T? = userData[key] as T?
}

@Suppress("UNCHECKED_CAST")
fun <T : Any> UserDataHolderBase.getOrCreateUserData(key: Key<T>, factory: () -> T): T =
  userData.computeIfAbsent(key) { factory() } as T
