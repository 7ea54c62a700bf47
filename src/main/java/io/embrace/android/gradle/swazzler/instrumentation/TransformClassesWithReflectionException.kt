/*
 * An exception that carries only a message, which may be null.
 */
package io.embrace.android.gradle.swazzler.instrumentation

class TransformClassesWithReflectionException(message: String?) : Exception(message)
