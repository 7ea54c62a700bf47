package io.embrace.android.gradle.swazzler.compile.manifest;

import java.util.Map;

/**
 * Code injected into the constructor with the given {@code signature} (a JVM descriptor such as
 * {@code (Ljava/lang/String;)V}); besides the keys of {@link InitDirective}, an optional {@code body} replaces the
 * constructor body.
 */
@Deprecated
public final class ConstructorDirective extends InitDirective {

    static final String KEY_SIGNATURE = "signature";
    static final String KEY_BODY = "body";

    final String signature;

    final String body;

    /**
     * Package-private, so only code in the manifest package can create it.
     */
    ConstructorDirective(Map<String, Object> directive) throws SwazzleManifestException {
        super(directive);
        // signature is passed as required (true). body is optional (false), so getBody() may
        // return null when the key is absent.
        signature = ObjectTypeDirective.getString(directive, KEY_SIGNATURE, true);
        body = ObjectTypeDirective.getString(directive, KEY_BODY, false);
    }

    /**
     * @return the JVM descriptor of the constructor
     */
    public String getSignature() {
        return signature;
    }

    /**
     * @return the source of the replacement constructor, or null
     */
    public String getBody() {
        return body;
    }

}
