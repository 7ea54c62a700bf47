package io.embrace.android.gradle.swazzler.compile.manifest;

import java.util.Map;

/**
 * A method to be wrapped in a swazzled class; built from a map with the keys {@code name}, {@code signature} (the
 * JVM descriptor of the wrapped method) and {@code body}: the Javassist source of the whole wrapper method, in which
 * the {@code $.METHOD} macro stands for the original method (renamed, or the super implementation when the class
 * does not declare it), e.g. {@code public void onClick(android.view.View v) { hook(this, v); $.METHOD($$); }}.
 */
@Deprecated
public final class MethodDirective {

    static final String KEY_NAME = "name";
    static final String KEY_SIGNATURE = "signature";
    static final String KEY_BODY = "body";

    final String name;

    final String signature;

    final String body;

    /**
     * All three keys are required non-blank strings. The body is stored as written: nothing here
     * checks it against name or signature, or looks for the $.METHOD macro.
     */
    MethodDirective(Map<String, Object> directive) throws SwazzleManifestException {
        name = ObjectTypeDirective.getString(directive, KEY_NAME, true);
        // A JVM descriptor such as "(Landroid/view/View;)V". ObjectTypeDirective appends it to the
        // name to build the method key.
        signature = ObjectTypeDirective.getString(directive, KEY_SIGNATURE, true);
        body = ObjectTypeDirective.getString(directive, KEY_BODY, true);
    }

    /**
     * @return the method name
     */
    public String getName() {
        return name;
    }

    /**
     * @return the JVM descriptor of the method
     */
    public String getSignature() {
        return signature;
    }

    /**
     * @return the Javassist source of the wrapper method
     */
    public String getBody() {
        return body;
    }

}
