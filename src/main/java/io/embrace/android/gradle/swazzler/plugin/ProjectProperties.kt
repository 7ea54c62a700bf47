/*
 * Reads plugin settings from Gradle project properties, returning null for a missing property so
 * callers can tell that no setting was given.
 */
package io.embrace.android.gradle.swazzler.plugin

import com.android.build.api.instrumentation.InstrumentationScope
import org.gradle.api.Project

internal fun getLogLevel(project: Project): String? {
    return project.properties[SwazzlerPlugin.EMBRACE_LOG_LEVEL] as String?
}

/**
 * Only the exact string "true" turns this on; "TRUE", any other value or a missing property gives
 * false.
 */
internal fun getUseAsmTransformApi(project: Project) = "true" == project.properties[SwazzlerPlugin.EMBRACE_USE_ASM_TRANSFORM_API] as String?

internal fun getInstrumentationScope(project: Project) =
    when (val property = project.properties[SwazzlerPlugin.EMBRACE_INSTRUMENTATION_SCOPE] as String?) {
        null -> null
        else -> when {
            property.isBlank() -> null
            else -> try {
                // The value is uppercased first, so matching ignores case; for example, "project"
                // becomes PROJECT. Null and blank values never reach this point.
                enumValueOf<InstrumentationScope>(property.uppercase())
            } catch (e: IllegalArgumentException) {
                // An unknown name fails the build and lists the allowed values, rather than being
                // ignored.
                throw RuntimeException(
                    "Please check that embrace.instrumentationScope property in gradle.properties file is one of the allowed values from ${InstrumentationScope.values().joinToString()}",
                    e
                )
            }
        }
    }

internal fun getUploadUrl(project: Project): String? = project.properties["embrace.uploadUrl"] as String?
