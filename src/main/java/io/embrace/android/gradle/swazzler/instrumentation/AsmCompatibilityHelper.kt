package io.embrace.android.gradle.swazzler.instrumentation

import com.android.build.api.extension.AndroidComponentsExtension
import com.android.build.api.instrumentation.FramesComputationMode
import com.android.build.api.instrumentation.InstrumentationScope
import com.android.build.api.variant.Variant
import io.embrace.android.gradle.swazzler.plugin.getUseAsmTransformApi
import io.embrace.android.gradle.swazzler.util.AgpVersion
import org.gradle.api.Action
import org.gradle.api.Project
import java.lang.reflect.Method

/**
 * This class is responsible for checking whether the new (ASMAPI[com.android.build.api.instrumentation])
 * is available or not, and then deciding which ASM approach to use.
 */
internal object AsmCompatibilityHelper {
    /**
     * Sets the ASM frames computation mode, via reflection on AGP 8.0.0 and above, directly on the variant otherwise.
     */
    fun setAsmFramesComputationMode(
        variant: Variant,
        framesComputationMode: FramesComputationMode,
    ) {
        // The split point is 8.0.0, not the 4.2.2 gate in shouldUseASM, so every version from
        // 4.2.2 up to 8.0.0 calls the variant method directly.
        if (isInstrumentationAvailable()) {
            Agp8_0_0.setAsmFramesComputationMode(variant, framesComputationMode)
        } else {
            Agp4_2_2.setAsmFramesComputationMode(variant, framesComputationMode)
        }
    }

    /**
     * Calls transformClassesWith, via reflection on AGP 8.0.0 and above, directly on the variant otherwise.
     */
    fun transformClassesWith(
        variant: Variant,
        scope: InstrumentationScope,
        project: Project,
        instrumentationConfiguration: (swazzleParams: SwazzleParams) -> Unit,
    ) {
        if (isInstrumentationAvailable()) {
            Agp8_0_0.transformClassesWith(variant, scope, project, instrumentationConfiguration)
        } else {
            Agp4_2_2.transformClassesWith(variant, scope, instrumentationConfiguration)
        }
    }

    /**
     * Registers the callback for every variant, via reflection on AGP 7.1.0 and above.
     */
    fun registerAsmFactory(project: Project, asmCallback: Action<Variant>) {
        // This uses a different threshold from the other dispatchers, which means that on 7.1.0 up
        // to 8.0.0 registration goes through reflection while the frame mode and transform calls
        // stay direct.
        if (AgpVersion.isAtLeast(AgpVersion.AGP_7_1_0)) {
            Agp7_1_0.registerAsmFactory(project, asmCallback)
        } else {
            Agp4_2_2.registerAsmFactory(project, asmCallback)
        }
    }

    /**
     * Decide whether the user has the supported version of android gradle plugin to run new ASM and
     * whether the embrace.useAsmTransformApi property is enabled.
     */
    fun shouldUseASM(project: Project): Boolean {
        // We will only use this approach when - AGP version is 4.2.2 or above and embrace ASM Flag is enabled
        // In AGP 8.0.0, with the introduction of the new ASM approach, the old approach has been removed from AGP.
        // Thus, we will not need gating on the another flag.
        val enabledViaEmbraceAsmFlag = getUseAsmTransformApi(project)

        // Before AGP 8.0.0 both gates must hold, so the flag together with AGP below 4.2.2 still
        // gives false.
        if (!AgpVersion.isAtLeast(AgpVersion.AGP_8_0_0)) {
            return enabledViaEmbraceAsmFlag && AgpVersion.isAtLeast(AgpVersion.AGP_4_2_2)
        }

        // At this point we know that, the build is on AGP 8.0.0
        // We will always use the new ASM approach, because it is the only approach that is available.
        if (!enabledViaEmbraceAsmFlag) {
            // On 8.0.0 and above the flag is ignored and the result is always true, and this line
            // only records that override.
            project.logger.info("Will use ASM transform api, even though embrace.useAsmTransformApi hasn't been set to true, because running version of AGP has removed previous transform api.")
        }
        return true
    }

    /**
     * Checks to see if the new ASM api is available/runs on the Android Gradle Plugin version.
     *
     * For AGP 8.0.0,
     *  The old ASM approach has been removed
     */
    private fun isInstrumentationAvailable(): Boolean {
        return AgpVersion.isAtLeast(AgpVersion.AGP_8_0_0)
    }

    /**
     * Class that makes use of the new ASM api. Wraps the ASM api in reflection to get around AGP version compatibility check
     */
    private object Agp8_0_0 {
        /**
         * These names are looked up at runtime, so a rename in AGP only fails when the build runs.
         */
        private const val SET_FRAMES_COMP_MODE_METHOD_NAME = "setAsmFramesComputationMode"
        private const val TRANSFORM_CLASSES_WITH_METHOD_NAME = "transformClassesWith"
        private const val GET_INSTRUMENTATION_METHOD_NAME = "getInstrumentation"

        /**
         * Find and call the setAsmFramesComputationMode method via reflection.
         */
        fun setAsmFramesComputationMode(
            variant: Variant,
            framesComputationMode: FramesComputationMode,
        ) {
            // The instrumentation object comes from getInstrumentation, so a missing method there
            // throws NoSuchMethodException before any lookup on the instrumentation object.
            val instrumentationInstance = getInstrumentationInstance(variant)
            val asmFramesComputationModeMethod =
                instrumentationInstance.javaClass.getMethod(
                    SET_FRAMES_COMP_MODE_METHOD_NAME, FramesComputationMode::class.java
                )

            asmFramesComputationModeMethod.invoke(instrumentationInstance, framesComputationMode)
        }

        /**
         * Find and call the transformClassesWith method via reflection.
         */
        fun transformClassesWith(
            variant: Variant,
            scope: InstrumentationScope,
            project: Project,
            instrumentationConfiguration: (swazzleParams: SwazzleParams) -> Unit,
        ) {
            val instrumentationInstance = getInstrumentationInstance(variant)

            // The lookup matches on the name alone and takes the first public method it finds, so
            // an overload with a different signature would fail inside invoke rather than reach
            // the error branch.
            getTransformClassesWithMethod(instrumentationInstance)?.also {
                // The arguments are passed in the same order as the direct call in Agp4_2_2: the
                // factory class, then the scope, then the configuration lambda.
                it.invoke(
                    instrumentationInstance,
                    SwazzleAsmClassVisitorFactory::class.java,
                    scope,
                    instrumentationConfiguration
                )
            } ?: run {
                // The message is logged and then thrown, so a missing method stops the build
                // instead of silently leaving the variant unswazzled.
                val errorMessage =
                    "$TRANSFORM_CLASSES_WITH_METHOD_NAME method was not found by reflection. Variant=${variant.name} will not be swazzled!"
                project.logger.warn(errorMessage)
                throw TransformClassesWithReflectionException(errorMessage)
            }
        }

        /**
         * Return the transformClassesWith method
         */
        private fun getTransformClassesWithMethod(instrumentationInstance: Any): Method? =
            instrumentationInstance.javaClass.methods.firstOrNull { method ->
                method.name == TRANSFORM_CLASSES_WITH_METHOD_NAME
            }

        /**
         * Returns the getInstrumentation instance
         */
        private fun getInstrumentationInstance(variant: Variant): Any =
            variant.javaClass.getMethod(GET_INSTRUMENTATION_METHOD_NAME).invoke(variant)
    }

    /**
     * Class that makes use of the older ASM api directly on the variant.
     */
    private object Agp4_2_2 {
        /**
         * Runs the old setAsmFramesComputationMode method
         */
        fun setAsmFramesComputationMode(
            variant: Variant,
            framesComputationMode: FramesComputationMode,
        ) {
            variant.setAsmFramesComputationMode(framesComputationMode)
        }

        /**
         * Runs the variant's transformClassesWith method
         */
        fun transformClassesWith(
            variant: Variant,
            scope: InstrumentationScope,
            instrumentationConfiguration: (swazzleParams: SwazzleParams) -> Unit,
        ) {
            variant.transformClassesWith(
                SwazzleAsmClassVisitorFactory::class.java,
                scope,
                instrumentationConfiguration
            )
        }

        /**
         * Runs the old onVariants executor method
         */
        fun registerAsmFactory(project: Project, asmCallback: Action<Variant>) {
            // getByType throws if the Android components extension is not registered, so this must
            // run after the Android plugin has been applied.
            project.extensions
                .getByType(AndroidComponentsExtension::class.java).onVariants {
                    asmCallback.execute(it)
                }
        }
    }

    /**
     * Class that can use the newer onVariants method with a variant selector. Both are
     * accessed via reflection.
     */
    private object Agp7_1_0 {
        /**
         * Both classes are loaded by name so that this object does not need these types on older
         * AGP.
         */
        private const val VARIANT_SELECTOR_FULL_CLASS_NAME =
            "com.android.build.api.variant.VariantSelector"
        private const val ANDROID_COMPONENTS_EXTENSION_FULL_CLASS_NAME =
            "com.android.build.api.variant.AndroidComponentsExtension"
        private const val ON_VARIANTS_METHOD_NAME = "onVariants"
        private const val SELECTOR_METHOD_NAME = "selector"
        private const val ALL_METHOD_NAME = "all"

        fun registerAsmFactory(project: Project, asmCallback: Action<Variant>) {
            // className for VariantSelector
            val variantSelectorClass =
                Class.forName(VARIANT_SELECTOR_FULL_CLASS_NAME)
            // className for AndroidComponentsExtension
            val androidComponentClass =
                Class.forName(ANDROID_COMPONENTS_EXTENSION_FULL_CLASS_NAME)
            // generate on variants method
            val onVariantsMethod =
                androidComponentClass.getMethod(
                    ON_VARIANTS_METHOD_NAME,
                    variantSelectorClass,
                    Action::class.java
                )

            // method for finding VariantSelector
            val selectorMethod = androidComponentClass.getMethod(SELECTOR_METHOD_NAME)

            val extension = project.extensions.getByType(androidComponentClass)
            // The selector comes from the extension instance itself, and all() on it selects every
            // variant, so the callback runs for each one.
            val variantSelectorInstance = selectorMethod.invoke(extension)
            val variantSelectorAllMethod =
                variantSelectorClass.getMethod(ALL_METHOD_NAME)

            val allSelectorArg = variantSelectorAllMethod.invoke(variantSelectorInstance)
            // onVariants is resolved with the exact parameter types VariantSelector and Action,
            // and a signature change makes getMethod throw NoSuchMethodException.
            onVariantsMethod.invoke(extension, allSelectorArg, asmCallback)
        }
    }
}
