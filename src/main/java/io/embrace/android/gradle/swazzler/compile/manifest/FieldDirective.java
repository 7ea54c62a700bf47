package io.embrace.android.gradle.swazzler.compile.manifest;

import java.util.Map;

/**
 * A field to be added to a swazzled class; built from a map with the keys {@code name} and {@code type} (a name the
 * class pool resolves, such as {@code int} or {@code java.lang.String}).
 */
@Deprecated
public final class FieldDirective {

    /**
     * Both keys are required: a missing, blank or non-string value throws, so a built
     * FieldDirective never has a null name or type.
     */
    static final String KEY_NAME = "name";
    static final String KEY_TYPE = "type";

    final String name;

    final String type;

    FieldDirective(Map<String, Object> directive) throws SwazzleManifestException {
        name = ObjectTypeDirective.getString(directive, KEY_NAME, true);
        type = ObjectTypeDirective.getString(directive, KEY_TYPE, true);
    }

    /**
     * @return the field name
     */
    public String getName() {
        return name;
    }

    /**
     * @return the field type name
     */
    public String getType() {
        return type;
    }

}
