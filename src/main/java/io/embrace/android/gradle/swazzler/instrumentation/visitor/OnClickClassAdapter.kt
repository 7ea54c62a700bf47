/*
 * Selects classes that list View.OnClickListener among their interfaces. It wraps their
 * onClick(View) method in an OnClickMethodAdapter, matching the exact descriptor
 * (Landroid/view/View;)V.
 */
package io.embrace.android.gradle.swazzler.instrumentation.visitor

import com.android.build.api.instrumentation.ClassContext
import org.objectweb.asm.ClassVisitor
import org.objectweb.asm.MethodVisitor

/**
 * Calls the click hook at the start of onClick(View) in every View.OnClickListener.
 */
class OnClickClassAdapter(api: Int, classVisitor: ClassVisitor, logger: (() -> String) -> Unit) :
        HookClassAdapter(api, classVisitor, logger, "onClick", "(Landroid/view/View;)V") {

    /**
     * The method adapter receives the downstream visitor, so the rewritten onClick is still
     * emitted.
     */
    override fun createMethodAdapter(methodVisitor: MethodVisitor?): MethodVisitor =
            OnClickMethodAdapter(api, methodVisitor)

    companion object : ClassVisitFilter {
        override fun accept(classContext: ClassContext): Boolean =
                classContext.currentClassData.interfaces.contains("android.view.View\$OnClickListener")
    }
}
