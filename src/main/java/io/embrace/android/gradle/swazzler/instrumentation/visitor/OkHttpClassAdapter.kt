/*
 * Instruments OkHttpClient.Builder.build() so that, on entry, it passes the builder to the static
 * _preBuild hook before the original body runs. The companion filter selects only that one class,
 * by its dotted name.
 */
package io.embrace.android.gradle.swazzler.instrumentation.visitor

import com.android.build.api.instrumentation.ClassContext
import org.objectweb.asm.ClassVisitor
import org.objectweb.asm.MethodVisitor

/**
 * Calls the OkHttp hook at the start of OkHttpClient.Builder.build().
 */
class OkHttpClassAdapter(api: Int, classVisitor: ClassVisitor, logger: (() -> String) -> Unit) :
        HookClassAdapter(api, classVisitor, logger, "build", "()Lokhttp3/OkHttpClient;") {

    /**
     * Only slot 0 (this) is loaded, because build() takes no parameters and the hook takes just
     * the builder.
     */
    override fun createMethodAdapter(methodVisitor: MethodVisitor?): MethodVisitor =
            HookMethodAdapter(api, methodVisitor, intArrayOf(0), "io/embrace/android/embracesdk/okhttp3/OkHttpClientSwazzledHooks\$Builder",
                    "_preBuild", "(Lokhttp3/OkHttpClient\$Builder;)V")

    companion object : ClassVisitFilter {
        override fun accept(classContext: ClassContext): Boolean =
                classContext.currentClassData.className == "okhttp3.OkHttpClient\$Builder"
    }
}
