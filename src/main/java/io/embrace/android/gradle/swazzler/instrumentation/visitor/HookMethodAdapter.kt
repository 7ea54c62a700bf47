package io.embrace.android.gradle.swazzler.instrumentation.visitor

import org.objectweb.asm.MethodVisitor
import org.objectweb.asm.Opcodes

/**
 * Calls the static hook owner.name(descriptor) with the given local variable slots (0 is this,
 * the parameters follow) as its arguments.
 */
class HookMethodAdapter(
        api: Int,
        methodVisitor: MethodVisitor?,
        private val slots: IntArray,
        private val owner: String,
        private val name: String,
        private val descriptor: String
) : MethodVisitor(api, methodVisitor) {

    /**
     * Runs at the start of the method body, so the hook is called before any original code.
     */
    override fun visitCode() {
        super.visitCode()
        for (slot in slots) {
            // ALOAD loads only references, so every slot must hold an object. The slots must
            // follow the order and types of the hook descriptor, for example slots 0 and 1 for
            // (listener, View).
            visitVarInsn(Opcodes.ALOAD, slot)
        }
        visitMethodInsn(Opcodes.INVOKESTATIC, owner, name, descriptor, false)
    }
}
