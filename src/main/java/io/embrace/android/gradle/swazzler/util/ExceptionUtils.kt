package io.embrace.android.gradle.swazzler.util

/**
 * Finds the root cause of an exception by tracking the stack trace.
 */
internal fun Throwable.findRootCause(stacktrace: MutableList<Throwable> = mutableListOf()): Throwable {
  val ex = this
  stacktrace.add(ex)
  val cause = ex.cause
  if (cause != null) {
    // This guards against cause cycles. If a cause was already visited, the current exception is
    // returned as the root instead of recursing forever.
    if (stacktrace.contains(cause)) {
      return ex
    }
    return cause.findRootCause(stacktrace)
  }
  return ex
}
