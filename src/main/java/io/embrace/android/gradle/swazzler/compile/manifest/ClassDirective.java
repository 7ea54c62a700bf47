package io.embrace.android.gradle.swazzler.compile.manifest;

import java.util.Map;

/**
 * A swazzle directive applied to the named class and to every class extending it.
 */
@Deprecated
public final class ClassDirective extends ObjectTypeDirective {

    static final String KEY_CLASS = "class";

    /**
     * Initializes a {@code ClassDirective} from its YAML map, whose {@code class} key names the class.
     *
     * @param manifest the manifest registering this directive
     * @param directive the directive map
     *
     * @throws SwazzleManifestException if the directive is malformed
     */
    public ClassDirective(SwazzleManifest manifest, Map<String, Object> directive) throws SwazzleManifestException {
        // KEY_CLASS makes the shared ObjectTypeDirective parsing read the target class name from
        // the "class" key of the map.
        super(manifest, directive, KEY_CLASS);
    }

}
