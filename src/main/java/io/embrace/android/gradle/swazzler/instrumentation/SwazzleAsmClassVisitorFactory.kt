package io.embrace.android.gradle.swazzler.instrumentation

import io.embrace.android.gradle.swazzler.Logger

/**
 * A file-level logger shared by every use in this file.
 */
private val logger: Logger<SwazzleAsmClassVisitorFactory> = Logger.newLogger(SwazzleAsmClassVisitorFactory::class.java)
