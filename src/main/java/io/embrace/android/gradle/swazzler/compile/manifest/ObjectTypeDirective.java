package io.embrace.android.gradle.swazzler.compile.manifest;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Base of the class and interface swazzle directives: the name of the object type the directive applies to, and the
 * fields, init code, constructors and methods to be swazzled into the classes it matches.
 *
 * <p>
 * Built from a YAML map such as:
 * <pre>
 * interface: android.view.View$OnClickListener
 * fields:
 *   - name: counter
 *     type: int
 * init:
 *   post-super: "counter = 0;"
 * constructors:
 *   - signature: "()V"
 *     post-body: "counter = 1;"
 * methods:
 *   - name: onClick
 *     signature: "(Landroid/view/View;)V"
 *     body: "public void onClick(android.view.View view) { $.METHOD($$); }"
 * </pre>
 */
@Deprecated
public abstract class ObjectTypeDirective {

    // region CONSTANTS

    static final String KEY_FIELDS = "fields";
    static final String KEY_INIT = "init";
    static final String KEY_CONSTRUCTORS = "constructors";
    static final String KEY_METHODS = "methods";

    // endregion

    // region FIELDS

    /**
     * The fully qualified name of the class or interface, nested types written with '$'.
     */
    final String name;

    final InitDirective init;

    /**
     * Field directives keyed by field name.
     */
    final Map<String, FieldDirective> fields = new LinkedHashMap<>();

    /**
     * Constructor directives keyed by signature.
     */
    final Map<String, ConstructorDirective> constructors = new LinkedHashMap<>();

    /**
     * Method directives keyed by name and signature.
     */
    final Map<String, MethodDirective> methods = new LinkedHashMap<>();

    // endregion

    // region CONSTRUCTORS

    /**
     * Initializes the directive from its YAML map.
     *
     * @param manifest the manifest registering this directive
     * @param directive the directive map
     * @param typeKey the key holding the name of the object type ("class" or "interface")
     *
     * @throws SwazzleManifestException if the directive is malformed
     */
    ObjectTypeDirective(SwazzleManifest manifest, Map<String, Object> directive, String typeKey)
            throws SwazzleManifestException {
        // A null argument is a programming error, so it throws IllegalArgumentException.
        // SwazzleManifestException is kept for malformed manifest content.
        if (manifest == null) {
            throw new IllegalArgumentException("Manifest is null.");
        }
        if (directive == null) {
            throw new IllegalArgumentException("Directive map is null.");
        }

        // Read first, so a directive without a usable type name fails before any of its entries
        // are built.
        name = getString(directive, typeKey, true);

        final Map<String, Object> initMap = getMap(directive, KEY_INIT);
        // A missing init key leaves init null rather than holding an empty InitDirective, so
        // callers of getInit() must check for null.
        init = initMap != null ? new InitDirective(initMap) : null;

        // An absent key yields an empty list, which means no fields. A repeated field name
        // replaces the earlier directive, and the key keeps its first position in the
        // LinkedHashMap.
        for (final Map<String, Object> field : getMapList(directive, KEY_FIELDS)) {
            final FieldDirective fieldDirective = new FieldDirective(field);
            fields.put(fieldDirective.getName(), fieldDirective);
        }

        for (final Map<String, Object> constructor : getMapList(directive, KEY_CONSTRUCTORS)) {
            final ConstructorDirective constructorDirective = new ConstructorDirective(constructor);
            // Keyed by signature alone, so two entries with the same signature collapse into the
            // last one.
            constructors.put(constructorDirective.getSignature(), constructorDirective);
        }

        for (final Map<String, Object> method : getMapList(directive, KEY_METHODS)) {
            final MethodDirective methodDirective = new MethodDirective(method);
            // The key is name plus descriptor: "onClick" and "(Landroid/view/View;)V" give
            // "onClick(Landroid/view/View;)V". Overloads stay apart, and a repeated name and
            // signature keeps the last entry.
            methods.put(methodDirective.getName() + methodDirective.getSignature(), methodDirective);
        }
    }

    // endregion

    /**
     * @return the name of the class or interface
     */
    public String getName() {
        return name;
    }

    /**
     * @return the init directive, or null if there is none
     */
    public InitDirective getInit() {
        return init;
    }

    /**
     * @return the field directives, keyed by field name
     */
    public Map<String, FieldDirective> getFields() {
        // This returns the live map, not a copy, so changes made by a caller alter this directive.
        return fields;
    }

    /**
     * @return the constructor directives, keyed by signature
     */
    public Map<String, ConstructorDirective> getConstructors() {
        return constructors;
    }

    /**
     * @return the method directives, keyed by name and signature
     */
    public Map<String, MethodDirective> getMethods() {
        return methods;
    }

    @Override
    public String toString() {
        return name;
    }

    // region HELPER METHODS

    /**
     * Returns the String value of the given key.
     *
     * @param map the directive map
     * @param key the key
     * @param required whether a missing or blank value is an error
     *
     * @return the value, or null if it is absent and not required
     *
     * @throws SwazzleManifestException if the value is not a String, or is required and missing or blank
     */
    static String getString(Map<String, Object> map, String key, boolean required) throws SwazzleManifestException {
        final Object value = map.get(key);
        // A null value, whether from an absent key or a YAML null, passes this check. Only a
        // present value of another type, such as a number or a list, is rejected.
        if (value != null && !(value instanceof String)) {
            throw new SwazzleManifestException(String.format("Directive key {%s} is not a string: %s.", key, map));
        }
        // StringUtils.isBlank treats null as blank, so this one check rejects a missing key, an
        // empty string and whitespace-only text.
        if (required && StringUtils.isBlank((String) value)) {
            throw new SwazzleManifestException(String.format("Directive key {%s} is missing or blank: %s.", key, map));
        }
        // A value that is not required comes back unchanged, which may be null, empty or blank.
        return (String) value;
    }

    /**
     * Returns the map value of the given key, or null if it is absent.
     */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> getMap(Map<String, Object> map, String key) throws SwazzleManifestException {
        final Object value = map.get(key);
        // Only the outer Map type is verified. Its keys and values are not checked to be strings
        // here.
        if (value != null && !(value instanceof Map)) {
            throw new SwazzleManifestException(String.format("Directive key {%s} is not a map: %s.", key, map));
        }
        return (Map<String, Object>) value;
    }

    /**
     * Returns the list of maps under the given key, or an empty list if it is absent.
     */
    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> getMapList(Map<String, Object> map, String key)
            throws SwazzleManifestException {
        final Object value = map.get(key);
        if (value == null) {
            // An absent or null list means no entries rather than an error.
            return Collections.emptyList();
        }
        if (!(value instanceof List)) {
            throw new SwazzleManifestException(String.format("Directive key {%s} is not a list: %s.", key, map));
        }
        // Every element is checked before any is used, so a bad entry fails with its key named.
        // The keys inside each map are still unchecked.
        for (final Object element : (List<Object>) value) {
            if (!(element instanceof Map)) {
                throw new SwazzleManifestException(String.format("Directive key {%s} holds a non-map entry: %s.",
                        key, element));
            }
        }
        // This returns the list held in the YAML map itself, not a copy.
        return (List<Map<String, Object>>) value;
    }

    // endregion

}
