package io.embrace.android.gradle.swazzler.compile.manifest;

import java.util.Map;

/**
 * A swazzle directive applied to every class that directly implements the named interface.
 */
@Deprecated
public final class InterfaceDirective extends ObjectTypeDirective {

    static final String KEY_INTERFACE = "interface";

    /**
     * Initializes an {@code InterfaceDirective} from its YAML map, whose {@code interface} key names the interface.
     *
     * @param manifest the manifest registering this directive
     * @param directive the directive map
     *
     * @throws SwazzleManifestException if the directive is malformed
     */
    public InterfaceDirective(SwazzleManifest manifest, Map<String, Object> directive)
            throws SwazzleManifestException {
        // The name is read from the required "interface" key. A missing or blank value throws
        // before any fields, constructors or methods are parsed.
        super(manifest, directive, KEY_INTERFACE);
    }

}
