/*
 * Selects classes implementing View.OnLongClickListener. At the start of onLongClick(View), which
 * returns boolean, it calls the static _preOnLongClick hook with the listener and the view.
 */
package io.embrace.android.gradle.swazzler.instrumentation.visitor

import com.android.build.api.instrumentation.ClassContext
import org.objectweb.asm.ClassVisitor
import org.objectweb.asm.MethodVisitor

/**
 * Calls the long click hook at the start of onLongClick(View) in every View.OnLongClickListener.
 */
class OnLongClickClassAdapter(api: Int, classVisitor: ClassVisitor, logger: (() -> String) -> Unit) :
        HookClassAdapter(api, classVisitor, logger, "onLongClick", "(Landroid/view/View;)Z") {

    /**
     * Slots 0 and 1 are this and the View parameter, loaded in the order of the hook's
     * two-argument descriptor. The hook returns void, so nothing is left on the stack and the
     * original return value is untouched.
     */
    override fun createMethodAdapter(methodVisitor: MethodVisitor?): MethodVisitor =
            HookMethodAdapter(api, methodVisitor, intArrayOf(0, 1), "io/embrace/android/embracesdk/ViewSwazzledHooks\$OnLongClickListener",
                    "_preOnLongClick", "(Landroid/view/View\$OnLongClickListener;Landroid/view/View;)V")

    companion object : ClassVisitFilter {
        override fun accept(classContext: ClassContext): Boolean =
                classContext.currentClassData.interfaces.contains("android.view.View\$OnLongClickListener")
    }
}
