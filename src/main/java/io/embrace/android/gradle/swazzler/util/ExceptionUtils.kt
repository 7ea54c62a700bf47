package io.embrace.android.gradle.swazzler.util

/**
 * Finds the root cause of an exception by tracking the stack trace.
 */
internal fun Throwable.findRootCause(stacktrace: MutableList<Throwable> = mutableListOf()): Throwable {
  stacktrace.add(this)
  val cause = this.cause
  if (cause != null) {
    // This guards against cause cycles. If a cause was already visited, the current exception is
    // returned as the root instead of recursing forever.
    if (stacktrace.contains(cause)) {
      return this
    }
    return cause.findRootCause(stacktrace)
  }
  return this
}
