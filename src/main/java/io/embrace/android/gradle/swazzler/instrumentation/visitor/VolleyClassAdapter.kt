/*
 * Targets only com.android.volley.toolbox.BasicNetwork. On entry to performRequest(Request), it
 * passes the network object and the request to the static _prePerformRequest hook before the
 * original code runs.
 */
package io.embrace.android.gradle.swazzler.instrumentation.visitor

import com.android.build.api.instrumentation.ClassContext
import org.objectweb.asm.ClassVisitor
import org.objectweb.asm.MethodVisitor

/**
 * Calls the Volley hook at the start of BasicNetwork.performRequest(Request).
 */
class VolleyClassAdapter(api: Int, classVisitor: ClassVisitor, logger: (() -> String) -> Unit) :
        HookClassAdapter(api, classVisitor, logger, "performRequest", "(Lcom/android/volley/Request;)Lcom/android/volley/NetworkResponse;") {

    /**
     * Slot 0 is this and slot 1 the Request parameter, matching the hook descriptor's
     * BasicNetwork-then-Request order.
     */
    override fun createMethodAdapter(methodVisitor: MethodVisitor?): MethodVisitor =
            HookMethodAdapter(api, methodVisitor, intArrayOf(0, 1), "io/embrace/android/embracesdk/volley/BasicNetworkSwazzledHooks",
                    "_prePerformRequest", "(Lcom/android/volley/toolbox/BasicNetwork;Lcom/android/volley/Request;)V")

    companion object : ClassVisitFilter {
        override fun accept(classContext: ClassContext): Boolean =
                classContext.currentClassData.className == "com.android.volley.toolbox.BasicNetwork"
    }
}
