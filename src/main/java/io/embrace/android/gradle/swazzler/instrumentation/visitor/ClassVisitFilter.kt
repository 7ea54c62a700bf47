/*
 * Decides, from the class context, whether an adapter applies to a class.
 */
package io.embrace.android.gradle.swazzler.instrumentation.visitor

import com.android.build.api.instrumentation.ClassContext

interface ClassVisitFilter {
    fun accept(classContext: ClassContext): Boolean
}
