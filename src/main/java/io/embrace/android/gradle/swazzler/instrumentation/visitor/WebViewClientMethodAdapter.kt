package io.embrace.android.gradle.swazzler.instrumentation.visitor

import org.objectweb.asm.MethodVisitor
import org.objectweb.asm.Opcodes

class WebViewClientMethodAdapter(api: Int, methodVisitor: MethodVisitor?) :
        MethodVisitor(api, methodVisitor) {

    /**
     * Runs at the start of the method body, so the hook is called before any original code.
     */
    override fun visitCode() {
        super.visitCode()
        // Slots 1, 2 and 3 hold the WebView, the url and the favicon.
        visitVarInsn(Opcodes.ALOAD, 1)
        visitVarInsn(Opcodes.ALOAD, 2)
        visitVarInsn(Opcodes.ALOAD, 3)
        visitMethodInsn(
                Opcodes.INVOKESTATIC,
                "io/embrace/android/embracesdk/WebViewClientSwazzledHooks",
                "_preOnPageStarted",
                "(Landroid/webkit/WebView;Ljava/lang/String;Landroid/graphics/Bitmap;)V",
                false
        )
    }
}
