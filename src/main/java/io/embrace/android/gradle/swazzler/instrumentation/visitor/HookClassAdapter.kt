/*
 * Passes every class through unchanged except the one method whose name and JVM descriptor both
 * match, whose downstream method visitor is wrapped by the subclass's createMethodAdapter. visit
 * records the class name before any method is visited, so the log message can name it.
 */
package io.embrace.android.gradle.swazzler.instrumentation.visitor

import org.objectweb.asm.ClassVisitor
import org.objectweb.asm.MethodVisitor

/**
 * Base of the class adapters: wraps the method with the given name and descriptor in the method
 * adapter that inserts the hook call.
 */
abstract class HookClassAdapter(
        api: Int,
        classVisitor: ClassVisitor,
        private val logger: (() -> String) -> Unit,
        private val methodName: String,
        private val methodDescriptor: String
) : ClassVisitor(api, classVisitor) {

    /**
     * Internal name from visit, with slashes as ASM reports it; null until visit runs.
     */
    private var className: String? = null

    override fun visit(
            version: Int,
            access: Int,
            name: String?,
            signature: String?,
            superName: String?,
            interfaces: Array<out String>?
    ) {
        className = name
        super.visit(version, access, name, signature, superName, interfaces)
    }

    override fun visitMethod(
            access: Int,
            name: String?,
            descriptor: String?,
            signature: String?,
            exceptions: Array<out String>?
    ): MethodVisitor? {
        // Fetched first for every method, so the wrapper writes into the same downstream chain and
        // unmatched methods are copied as is.
        val nextMethodVisitor = super.visitMethod(access, name, descriptor, signature, exceptions)
        if (name == methodName && descriptor == methodDescriptor) {
            logger { "Instrumenting $methodName in $className" }
            return createMethodAdapter(nextMethodVisitor)
        }
        return nextMethodVisitor
    }

    abstract fun createMethodAdapter(methodVisitor: MethodVisitor?): MethodVisitor
}
