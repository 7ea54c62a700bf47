package io.embrace.android.gradle.swazzler.instrumentation.visitor

import com.android.build.api.instrumentation.ClassContext
import org.objectweb.asm.ClassVisitor
import org.objectweb.asm.MethodVisitor

/**
 * Calls the page start hook at the start of onPageStarted in every subclass of WebViewClient.
 */
class WebViewClientClassAdapter(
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
            return WebViewClientMethodAdapter(api, nextMethodVisitor)
        }
        return nextMethodVisitor
    }

    companion object : ClassVisitFilter {
        private const val METHOD_NAME = "onPageStarted"
        private const val METHOD_DESC = "(Landroid/webkit/WebView;Ljava/lang/String;Landroid/graphics/Bitmap;)V"

        override fun accept(classContext: ClassContext): Boolean =
                classContext.currentClassData.superClasses.contains("android.webkit.WebViewClient")
    }
}
