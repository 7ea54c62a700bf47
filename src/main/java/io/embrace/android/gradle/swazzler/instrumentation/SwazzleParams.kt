/*
 * These are the inputs AGP hands to the instrumentation factory. Each property is a task input, so
 * changing any of them, invalidate included, makes Gradle rerun instrumentation instead of reusing
 * cached output.
 */
package io.embrace.android.gradle.swazzler.instrumentation

import com.android.build.api.instrumentation.InstrumentationParameters
import io.embrace.android.gradle.swazzler.Logger
import io.embrace.android.gradle.swazzler.compile.swazzler.SwazzleFilter
import org.gradle.api.provider.Property
import org.gradle.api.tasks.Input

@Suppress("UnstableApiUsage")
internal interface SwazzleParams : InstrumentationParameters {
    @get:Input
    val logLevel: Property<Logger.EmbraceLogLevel>

    @get:Input
    val disabled: Property<Boolean>

    @get:Input
    val swazzleFilter: Property<SwazzleFilter>

    @get:Input
    val invalidate : Property<Long>
}
