/*
 * Registers, per Android variant, an ASM bytecode transform whose parameters are filled lazily
 * from the project and a lazily built configuration. The variant callback sets frame computation,
 * wires the transform parameters, then watches build completion to rethrow known class-file
 * incompatibility failures with guidance. A TransformClassesWithReflectionException during
 * registration is reported instead of failing the build.
 */
@file:JvmName("AsmTasks")

package io.embrace.android.gradle.swazzler.instrumentation

import com.android.build.api.instrumentation.FramesComputationMode
import com.android.build.api.instrumentation.InstrumentationScope
import com.android.build.api.variant.Variant
import io.embrace.android.gradle.swazzler.Context
import io.embrace.android.gradle.swazzler.Logger
import io.embrace.android.gradle.swazzler.compile.swazzler.SwazzlerConfiguration
import io.embrace.android.gradle.swazzler.plugin.getInstrumentationScope
import io.embrace.android.gradle.swazzler.plugin.getLogLevel
import io.embrace.android.gradle.swazzler.service.sentry.SentryManager
import io.embrace.android.gradle.swazzler.util.findRootCause
import org.gradle.api.Project

fun registerAsmTasks(
    project: Project,
    config: Lazy<SwazzlerConfiguration>,
    context: Context
) {
    // With no scope configured, dependencies are instrumented as well as the project's own
    // classes.
    val instrumentationScope = getInstrumentationScope(project) ?: InstrumentationScope.ALL

    AsmCompatibilityHelper.registerAsmFactory(
        project
    ) { variant: Variant ->
        project.logger.info("Registered ASM task for ${variant.name}")
        // Frames are recomputed only for methods the transform changes.
        AsmCompatibilityHelper.setAsmFramesComputationMode(variant, FramesComputationMode.COMPUTE_FRAMES_FOR_INSTRUMENTED_METHODS)

        try {
            AsmCompatibilityHelper.transformClassesWith(variant, instrumentationScope, project) { params ->
                params.logLevel.set(project.provider { Logger.EmbraceLogLevel.forName(getLogLevel(project)) ?: Logger.EmbraceLogLevel.DEFAULT })
                // Each value sits in a provider, so the configuration Lazy is resolved only when
                // Gradle reads the parameter, not at registration.
                params.disabled.set(project.provider { config.value.isSwazzlingDisabledForVariant(variant.name) })
                params.swazzleFilter.set(project.provider { config.value.swazzleClassFilter })
                params.invalidate.set(project.provider {
                    // A timestamp differs on every build, so Gradle cannot reuse earlier transform
                    // output; -1 stays constant and keeps incremental results.
                    if (config.value.isForceIncrementalOverwrite)
                        System.currentTimeMillis()
                    else
                        -1L
                })
            }

            // One listener is added per variant callback, so several variants check the same build
            // result.
            project.gradle.buildFinished { result ->
                val rootCause = result.failure?.findRootCause()
                // A successful build has no failure, and its empty message matches neither check.
                val errorMessage = rootCause?.message ?: ""
                val isClassMajorVersionIncompatibility =
                    errorMessage.contains("Unsupported class file major version", ignoreCase = true)
                val isOldAsmIncompatibility = errorMessage.contains("Record requires ASM", ignoreCase = true)
                if (isClassMajorVersionIncompatibility || isOldAsmIncompatibility) {
                    // The original root cause is kept as the cause beneath the guidance message.
                    throw RuntimeException(
                        """
                    |AGP was unable to transform all jars correctly. This can be caused by a bug in older versions of AGP where multi-release JARs are handled incorrectly.
                    |Refer to https://issuetracker.google.com/issues/159151549 or https://issuetracker.google.com/issues/206655905
                    |Please follow any of these suggestions:
                    |	- upgrade Android Gradle Plugin to version 7.2.0-alpha06 or greater
                    |	- find any library that usees multi-release JARs and downgrade it to an older version if possible
                    |""".trimMargin(),
                        rootCause
                    )
                }
            }
        } catch (t: TransformClassesWithReflectionException) {
            // Report the failed registration instead of failing the build
            SentryManager.getInstance(context).sendException(t)
        }
    }
}
