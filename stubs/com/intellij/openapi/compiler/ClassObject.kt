// Stand-in for the host IDE platform's compiled class: a class's binary name and its bytes.
package com.intellij.openapi.compiler

class ClassObject(val className: String, val content: ByteArray)
