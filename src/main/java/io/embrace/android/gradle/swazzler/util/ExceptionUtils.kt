package io.embrace.android.gradle.swazzler.util

/**
 * Finds the root cause of an exception by tracking the stack trace.
 */
internal fun findRootCause(ex: Throwable, stacktrace: MutableList<Throwable> = mutableListOf()): Throwable {
  stacktrace.add(ex)
  val cause = ex.cause
  if (cause != null) {
    // This guards against cause cycles. If a cause was already visited, the current exception is
    // returned as the root instead of recursing forever.
    if (stacktrace.contains(cause)) {
      return ex
    }
    return findRootCause(cause, stacktrace)
  }
  return ex
}
