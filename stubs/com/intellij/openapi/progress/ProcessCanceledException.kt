// Stand-in for the host IDE platform's cancellation exception.
package com.intellij.openapi.progress

class ProcessCanceledException : RuntimeException()
