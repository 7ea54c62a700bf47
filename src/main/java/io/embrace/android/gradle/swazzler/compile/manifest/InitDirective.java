package io.embrace.android.gradle.swazzler.compile.manifest;

import java.util.Map;

/**
 * Code injected into every constructor of a swazzled class; built from a map with the optional keys
 * {@code pre-super} (before the super constructor call), {@code post-super} (right after it) and {@code post-body}
 * (after the constructor body).
 */
@Deprecated
public class InitDirective {

    static final String KEY_PRE_SUPER = "pre-super";
    static final String KEY_POST_SUPER = "post-super";
    static final String KEY_POST_BODY = "post-body";

    final String preSuper;

    final String postSuper;

    final String postBody;

    /**
     * All three keys are optional and an absent key leaves its field null. A present value that is
     * not a string still throws. An empty or blank string is kept as it is, because blankness is
     * only checked for required keys.
     */
    InitDirective(Map<String, Object> directive) throws SwazzleManifestException {
        preSuper = ObjectTypeDirective.getString(directive, KEY_PRE_SUPER, false);
        postSuper = ObjectTypeDirective.getString(directive, KEY_POST_SUPER, false);
        postBody = ObjectTypeDirective.getString(directive, KEY_POST_BODY, false);
    }

    /**
     * @return the code injected before the super constructor call, or null
     */
    public String getPreSuper() {
        return preSuper;
    }

    /**
     * @return the code injected after the super constructor call, or null
     */
    public String getPostSuper() {
        return postSuper;
    }

    /**
     * @return the code injected after the constructor body, or null
     */
    public String getPostBody() {
        return postBody;
    }

}
