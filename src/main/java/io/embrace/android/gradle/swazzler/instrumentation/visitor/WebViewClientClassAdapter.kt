/*
 * Selects every class whose superclasses include android.webkit.WebViewClient and forwards the
 * three onPageStarted parameters to the static _preOnPageStarted hook on entry. Since only
 * declared methods are matched, a subclass that does not override onPageStarted gets no hook.
 */
package io.embrace.android.gradle.swazzler.instrumentation.visitor

import com.android.build.api.instrumentation.ClassContext
import org.objectweb.asm.ClassVisitor
import org.objectweb.asm.MethodVisitor

/**
 * Calls the page started hook (view, url, favicon) at the start of onPageStarted in every WebViewClient subclass.
 */
class WebViewClientClassAdapter(api: Int, classVisitor: ClassVisitor, logger: (() -> String) -> Unit) :
        HookClassAdapter(api, classVisitor, logger, "onPageStarted", "(Landroid/webkit/WebView;Ljava/lang/String;Landroid/graphics/Bitmap;)V") {

    /**
     * Starts at slot 1, skipping this, because the hook takes only view, url and favicon. Each is
     * a reference taking one slot, so slots 1 to 3 hold them and ALOAD fits all three.
     */
    override fun createMethodAdapter(methodVisitor: MethodVisitor?): MethodVisitor =
            HookMethodAdapter(api, methodVisitor, intArrayOf(1, 2, 3), "io/embrace/android/embracesdk/WebViewClientSwazzledHooks",
                    "_preOnPageStarted", "(Landroid/webkit/WebView;Ljava/lang/String;Landroid/graphics/Bitmap;)V")

    companion object : ClassVisitFilter {
        override fun accept(classContext: ClassContext): Boolean =
                classContext.currentClassData.superClasses.contains("android.webkit.WebViewClient")
    }
}
