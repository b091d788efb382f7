// Stand-in for the host IDE platform's statistics fields.
package com.intellij.internal.statistic.eventLog.events

import com.intellij.lang.Language

class EventField<T>(val name: String) {
  fun with(data: T) = EventPair(this, data)
}

class EventPair<T>(val field: EventField<T>, val data: T)

object EventFields {
  val Language = EventField<Language?>("lang")

  @Suppress("FunctionName")
  fun <T : Enum<*>> Enum(name: String) = EventField<T>(name)
}
