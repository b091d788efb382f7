// Stand-in for the host IDE platform's logger: prints what it gets and keeps it for a caller to read.
package com.intellij.openapi.diagnostic

import java.util.concurrent.CopyOnWriteArrayList

class Attachment(val name: String, val content: String) {
  var isIncluded: Boolean = false
}

class LogRecord(val level: String, val category: String, val message: String, val throwable: Throwable?, val attachments: List<Attachment>)

class Logger private constructor(private val category: String) {
  fun warn(message: String) = log("WARN", message, null, emptyList())

  fun error(message: String, e: Throwable? = null, vararg attachments: Attachment) = log("ERROR", message, e, attachments.toList())

  /**
   * Unlike the platform's logger, this stub prints every record to standard output and keeps it in
   * records.
   */
  private fun log(level: String, message: String, e: Throwable?, attachments: List<Attachment>) {
    records += LogRecord(level, category, message, e, attachments)
    println("[$level] $category: $message" + (e?.let { " ($it)" } ?: "") +
            if (attachments.isEmpty()) "" else " attachments: " + attachments.joinToString { it.name })
  }

  companion object {
    val records = CopyOnWriteArrayList<LogRecord>()

    fun getInstance(cls: Class<*>): Logger = Logger(cls.name)
  }
}

inline fun <reified T : Any> T.thisLogger(): Logger = Logger.getInstance(T::class.java)
