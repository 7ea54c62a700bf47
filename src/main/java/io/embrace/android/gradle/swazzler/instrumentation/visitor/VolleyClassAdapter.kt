package io.embrace.android.gradle.swazzler.instrumentation.visitor

import com.android.build.api.instrumentation.ClassContext
import org.objectweb.asm.ClassVisitor
import org.objectweb.asm.MethodVisitor

/**
 * Calls the request hook at the start of BasicNetwork.performRequest(Request).
 */
class VolleyClassAdapter(
        api: Int,
        classVisitor: ClassVisitor,
        private val logger: (() -> String) -> Unit
) : ClassVisitor(api, classVisitor) {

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
        val nextMethodVisitor = super.visitMethod(access, name, descriptor, signature, exceptions)
        if (name == METHOD_NAME && descriptor == METHOD_DESC) {
            logger { "Instrumenting $METHOD_NAME in $className" }
            return VolleyMethodAdapter(api, nextMethodVisitor)
        }
        return nextMethodVisitor
    }

    companion object : ClassVisitFilter {
        private const val METHOD_NAME = "performRequest"
        private const val METHOD_DESC = "(Lcom/android/volley/Request;)Lcom/android/volley/NetworkResponse;"

        override fun accept(classContext: ClassContext): Boolean =
                classContext.currentClassData.className == "com.android.volley.toolbox.BasicNetwork"
    }
}
