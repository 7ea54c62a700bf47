package io.embrace.android.gradle.swazzler.util;

import javassist.CtClass;
import javassist.CtMethod;

/**
 * Javassist helpers.
 */
public final class JavassistUtils {

    private JavassistUtils() {
    }

    /**
     * @return the method the class itself declares with that name and signature, or null.
     */
    public static CtMethod findDeclaredMethod(CtClass clazz, String name, String signature) {
        // Inherited methods are not checked, so an override this class does not itself declare
        // gives null. The signature is the JVM descriptor, e.g. "(Landroid/view/View;)V".
        for (CtMethod method : clazz.getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getSignature().equals(signature)) {
                return method;
            }
        }
        return null;
    }
}
