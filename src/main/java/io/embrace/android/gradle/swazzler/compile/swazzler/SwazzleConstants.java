package io.embrace.android.gradle.swazzler.compile.swazzler;

/**
 * Defines swazzling keywords and symbols.
 */
@Deprecated
public final class SwazzleConstants {

    /**
     * Initialization is prohibited for this utility class.
     */
    private SwazzleConstants() {
        super();
    }

    /**
     * Prepended to a method name to call the superclass version when the class does not declare
     * that method itself.
     */
    public static final String JAVA_KEYWORD_PREFIX_SUPER = "super.";

    /**
     * The swazzle method macro in the method swazzle YAML file.
     */
    public static final String SWAZZLE_MACRO_METHOD = "METHOD";

    /**
     * File name extension that marks a class file whose name is encoded.
     */
    public static final String FILE_EXTENSION_ENCODED_CLASS = ".swzenc";

}
