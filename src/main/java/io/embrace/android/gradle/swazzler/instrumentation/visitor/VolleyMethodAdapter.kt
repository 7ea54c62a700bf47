package io.embrace.android.gradle.swazzler.instrumentation.visitor

import org.objectweb.asm.MethodVisitor
import org.objectweb.asm.Opcodes

class VolleyMethodAdapter(api: Int, methodVisitor: MethodVisitor?) :
        MethodVisitor(api, methodVisitor) {

    /**
     * Runs at the start of the method body, so the hook is called before any original code.
     */
    override fun visitCode() {
        super.visitCode()
        // Slot 0 holds the network (this) and slot 1 the request.
        visitVarInsn(Opcodes.ALOAD, 0)
        visitVarInsn(Opcodes.ALOAD, 1)
        visitMethodInsn(
                Opcodes.INVOKESTATIC,
                "io/embrace/android/embracesdk/volley/BasicNetworkSwazzledHooks",
                "_prePerformRequest",
                "(Lcom/android/volley/toolbox/BasicNetwork;Lcom/android/volley/Request;)V",
                false
        )
    }
}
