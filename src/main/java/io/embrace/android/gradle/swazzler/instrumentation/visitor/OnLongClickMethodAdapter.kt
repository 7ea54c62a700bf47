package io.embrace.android.gradle.swazzler.instrumentation.visitor

import org.objectweb.asm.MethodVisitor
import org.objectweb.asm.Opcodes

class OnLongClickMethodAdapter(api: Int, methodVisitor: MethodVisitor?) :
        MethodVisitor(api, methodVisitor) {

    /**
     * Runs at the start of the method body, so the hook is called before any original code.
     */
    override fun visitCode() {
        super.visitCode()
        // Slot 0 holds the listener (this) and slot 1 the long-clicked View.
        visitVarInsn(Opcodes.ALOAD, 0)
        visitVarInsn(Opcodes.ALOAD, 1)
        visitMethodInsn(
                Opcodes.INVOKESTATIC,
                "io/embrace/android/embracesdk/ViewSwazzledHooks\$OnLongClickListener",
                "_preOnLongClick",
                "(Landroid/view/View\$OnLongClickListener;Landroid/view/View;)V",
                false
        )
    }
}
