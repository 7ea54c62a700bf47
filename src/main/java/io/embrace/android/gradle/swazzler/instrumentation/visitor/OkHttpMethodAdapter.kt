package io.embrace.android.gradle.swazzler.instrumentation.visitor

import org.objectweb.asm.MethodVisitor
import org.objectweb.asm.Opcodes

class OkHttpMethodAdapter(api: Int, methodVisitor: MethodVisitor?) :
        MethodVisitor(api, methodVisitor) {

    /**
     * Runs at the start of the method body, so the hook is called before any original code.
     */
    override fun visitCode() {
        super.visitCode()
        // Slot 0 holds the builder (this).
        visitVarInsn(Opcodes.ALOAD, 0)
        visitMethodInsn(
                Opcodes.INVOKESTATIC,
                "io/embrace/android/embracesdk/okhttp3/OkHttpClientSwazzledHooks\$Builder",
                "_preBuild",
                "(Lokhttp3/OkHttpClient\$Builder;)V",
                false
        )
    }
}
