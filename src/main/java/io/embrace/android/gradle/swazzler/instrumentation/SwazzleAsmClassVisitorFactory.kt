package io.embrace.android.gradle.swazzler.instrumentation

import com.android.build.api.instrumentation.AsmClassVisitorFactory
import com.android.build.api.instrumentation.ClassContext
import com.android.build.api.instrumentation.ClassData
import io.embrace.android.gradle.swazzler.Logger
import org.objectweb.asm.ClassVisitor

/**
 * A file-level logger shared by every use in this file.
 */
private val logger: Logger<SwazzleAsmClassVisitorFactory> = Logger.newLogger(SwazzleAsmClassVisitorFactory::class.java)

/**
 * The factory AGP instantiates for every variant; AGP injects [parameters] and
 * [instrumentationContext], which is why the class is abstract.
 */
abstract class SwazzleAsmClassVisitorFactory : AsmClassVisitorFactory<SwazzleParams> {

    override fun createClassVisitor(
        classContext: ClassContext,
        nextClassVisitor: ClassVisitor
    ): ClassVisitor {
        return createClassVisitorImpl(
            classContext,
            nextClassVisitor,
            instrumentationContext,
            parameters,
        ) { msg -> logger.debug(msg()) }
    }

    /**
     * Nothing is instrumented for a variant whose swazzling is disabled, nor for classes the
     * class skip list matches.
     */
    override fun isInstrumentable(classData: ClassData): Boolean {
        val params = parameters.get()
        if (params.disabled.get()) {
            return false
        }
        return !params.swazzleFilter.get().shouldSkip(classData.className)
    }
}
