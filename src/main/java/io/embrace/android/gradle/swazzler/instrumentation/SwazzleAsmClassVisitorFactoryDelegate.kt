/*
 * Builds the chain of ASM class visitors that AGP runs over one class. Starting from AGP's next
 * visitor, each step wraps the current visitor, so later wrappers receive class events first and
 * pass them inward. A class that no filter accepts, with a log level above DEBUG, gets back the
 * unchanged next visitor.
 */
package io.embrace.android.gradle.swazzler.instrumentation

import com.android.build.api.instrumentation.ClassContext
import com.android.build.api.instrumentation.InstrumentationContext
import io.embrace.android.gradle.swazzler.Logger
import io.embrace.android.gradle.swazzler.instrumentation.visitor.OkHttpClassAdapter
import io.embrace.android.gradle.swazzler.instrumentation.visitor.OnClickClassAdapter
import io.embrace.android.gradle.swazzler.instrumentation.visitor.OnLongClickClassAdapter
import io.embrace.android.gradle.swazzler.instrumentation.visitor.VolleyClassAdapter
import io.embrace.android.gradle.swazzler.instrumentation.visitor.WebViewClientClassAdapter
import org.gradle.api.provider.Property
import org.objectweb.asm.ClassVisitor
import org.objectweb.asm.util.TraceClassVisitor
import java.io.PrintWriter

internal fun createClassVisitorImpl(
        classContext: ClassContext,
        nextClassVisitor: ClassVisitor,
        instrumentationContext: InstrumentationContext,
        parameters: Property<SwazzleParams>,
        logger: (() -> String) -> Unit,
): ClassVisitor {
    // This is the ASM API version from AGP, and every wrapper gets the same one, so it agrees with
    // the visitor it wraps.
    val api = instrumentationContext.apiVersion.get()
    var classVisitor: ClassVisitor = nextClassVisitor

    val className = classContext.currentClassData.className
    // Messages are passed as lambdas, so the caller decides when to build the string.
    logger {
        with(classContext.currentClassData) {
            "Visited $className. " +
                    "Interfaces=$interfaces " +
                    "SuperClasses=$superClasses"
        }
    }

    // Adds tracer
    if (parameters.get().logLevel.get() <= Logger.EmbraceLogLevel.DEBUG) {
        // The tracer is added before any adapter, so it sits innermost and prints the class after
        // every adapter's rewrite. The enum comparison follows declaration order.
        classVisitor = TraceClassVisitor(
                classVisitor,
                PrintWriter(System.out.writer())
        )
    }

    // Each filter is checked on its own, so one class can get several adapters. This order fixes
    // the nesting: WebView sits next to the tracer and OnClick is outermost.
    if (WebViewClientClassAdapter.accept(classContext)) {
        classVisitor = WebViewClientClassAdapter(
                api = api,
                classVisitor = classVisitor,
                logger = logger,
        )
        logger { "Added WebViewClientClassAdapter for $className." }
    }
    if (OkHttpClassAdapter.accept(classContext)) {
        classVisitor = OkHttpClassAdapter(
                api = api,
                classVisitor = classVisitor,
                logger = logger,
        )
        logger { "Added OkHttpClassAdapter for $className." }
    }
    if (VolleyClassAdapter.accept(classContext)) {
        classVisitor = VolleyClassAdapter(
                api = api,
                classVisitor = classVisitor,
                logger = logger,
        )
        logger { "Added VolleyClassAdapter for $className." }
    }

    // When both click filters accept a class, OnClickClassAdapter wraps OnLongClickClassAdapter
    // and sees each event first.
    if (OnLongClickClassAdapter.accept(classContext)) {
        classVisitor = OnLongClickClassAdapter(
                api = api,
                classVisitor = classVisitor,
                logger = logger,
        )
        logger { "Added OnLongClickClassAdapter for $className." }
    }
    if (OnClickClassAdapter.accept(classContext)) {
        classVisitor = OnClickClassAdapter(
                api = api,
                classVisitor = classVisitor,
                logger = logger
        )
        logger { "Added OnClickClassAdapter for $className." }
    }
    // This is the outermost visitor, the one AGP feeds class events into.
    return classVisitor
}
