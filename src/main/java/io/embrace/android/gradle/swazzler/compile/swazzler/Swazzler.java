package io.embrace.android.gradle.swazzler.compile.swazzler;

import io.embrace.android.gradle.swazzler.Context;
import io.embrace.android.gradle.swazzler.SwazzlerException;
import io.embrace.android.gradle.swazzler.compile.manifest.ClassDirective;
import io.embrace.android.gradle.swazzler.compile.manifest.ConstructorDirective;
import io.embrace.android.gradle.swazzler.compile.manifest.FieldDirective;
import io.embrace.android.gradle.swazzler.compile.manifest.InitDirective;
import io.embrace.android.gradle.swazzler.compile.manifest.InterfaceDirective;
import io.embrace.android.gradle.swazzler.compile.manifest.MethodDirective;
import io.embrace.android.gradle.swazzler.compile.manifest.ObjectTypeDirective;
import io.embrace.android.gradle.swazzler.compile.manifest.SwazzleManifest;
import io.embrace.android.gradle.swazzler.util.HashUtils;
import io.embrace.android.gradle.swazzler.util.JavassistUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtConstructor;
import javassist.CtField;
import javassist.CtMethod;
import javassist.CtNewConstructor;
import javassist.CtNewMethod;
import javassist.CtPrimitiveType;
import javassist.Modifier;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;

/**
 * Instances of this class are used to swazzle class and interface definitions.
 */
@Deprecated
public final class Swazzler {

    // region CONSTANTS

    static final Pattern SWAZZLE_METHOD_BODY_PATTERN = Pattern.compile("\\$\\.(?<macro>[A-Z]*)");

    /**
     * Must match the named group in SWAZZLE_METHOD_BODY_PATTERN, which captures the upper-case
     * word after "$.".
     */
    static final String PATTERN_GROUP_MACRO = "macro";
    /**
     * The {@code String} template used to generate the method definition for getting the class ID.
     */
    static final String METHOD_DEF_GET_CLASS_ID = "public long $_getClassId(){ return %s.$_classId; }";

    /**
     * The {@code String} template used to generate the code used to check the class ID for return methods.
     */
    static final String RETURN_SWAZZLE_INJECT_CHECK = "{ if ($_getClassId() != $_classId) { return %s($$); } }";

    /**
     * The {@code String} template used to generate the code used to check the class ID for void methods.
     */
    static final String NO_RETURN_SWAZZLE_INJECT_CHECK = "{ if ($_getClassId() != $_classId) { %s($$); return; } }";

    // endregion

    // region FIELDS

    /**
     * Swazzler configuration
     */
    final Context context;

    /**
     * The {@code SwazzleManifest} instance used by this instance.
     */
    final SwazzleManifest manifest;

    /**
     * The {@code ClassPool} instance used by this instance.
     */
    final ClassPool classPool;

    /**
     * The {@code Map} used to associate class swazzle directive instances to the names of their respective classes.
     */
    final Map<String, ClassDirective> classDirectives;

    /**
     * The {@code Map} used to associate interface swazzle directive instances to the names of their respective classes.
     */
    final Map<String, InterfaceDirective> interfaceDirectives;

    /**
     * The {@code String} value used to generate swazzled methods names.
     */
    final String methodSuffix;

    // endregion

    /**
     * Initializes a {@code Swazzler} instance.
     *
     * @param context the configuration for this swazzling run
     * @param classPool the {@code ClassPool} instance to be used
     */
    public Swazzler(Context context, ClassPool classPool) {
        // The manifest and its maps are taken from the context once, so later manifest changes
        // show only through the shared maps.
        Validate.notNull(context, "Context is null.");
        Validate.notNull(classPool, "Class pool is null.");

        this.context = context;
        this.classPool = classPool;

        this.manifest = this.context.getSwazzleManifest();
        this.classDirectives = manifest.getClasses();
        this.interfaceDirectives = manifest.getInterfaces();
        this.methodSuffix = manifest.getMethodSuffix();
    }

    /**
     * Returns a {@code List} of all the swazzle class directives associated with the given class and its parent
     * classes.
     *
     * @param clazz the input class
     *
     * @return a {@code List} of all the swazzle class directives associated with the given class and its parents
     *
     * @throws Exception
     */
    public List<ClassDirective> getClassDirectives(CtClass clazz) throws Exception {
        if (clazz == null) {
            throw new IllegalArgumentException("Input class is null.");
        }

        // The search walks from the class itself up to the root, so the directive of the nearest
        // class sits at the bottom of the list.
        final Stack<ClassDirective> directives = new Stack<>();

        // Collect the class directives of the input class and all of its parent classes
        do {
            final ClassDirective directive = classDirectives.get(clazz.getName());
            if (directive != null) {
                directives.push(directive);
            }
            // getSuperclass can throw if a parent is not in the pool, and that aborts the lookup.
            clazz = clazz.getSuperclass();
        } while (clazz != null);

        return directives;
    }

    /**
     * Returns an {@code ArrayList} of all the swazzle interface directives associated with the given class.
     *
     * @param clazz the input class
     *
     * @return an {@code ArrayList} of all the swazzle interface directives associated with the given class
     *
     * @throws Exception
     */
    public List<InterfaceDirective> getInterfaceDirectives(CtClass clazz) throws Exception {
        if (clazz == null) {
            throw new IllegalArgumentException("Input class is null.");
        }

        final List<InterfaceDirective> directives = new ArrayList<>();

        // Only directly declared interfaces are matched; interfaces inherited from parents or from
        // other interfaces are not.
        for (final CtClass iface : clazz.getInterfaces()) {
            final InterfaceDirective directive = interfaceDirectives.get(iface.getName());
            if (directive != null) {
                directives.add(directive);
            }
        }

        return directives;
    }

    /**
     * Swazzles the input class based on the given swazzle object directive.
     *
     * @param clazz the input class
     * @param directive the swazzle object type directive to be used in generating swazzle code
     *
     * @throws Exception
     */
    public void swazzleClass(CtClass clazz, ObjectTypeDirective directive) throws Exception {
        if (clazz == null) {
            throw new IllegalArgumentException("Input class is null.");
        }
        if (directive == null) {
            throw new IllegalArgumentException("Directive is null.");
        }

        // Fields come first so that init, constructor and method code can refer to them.
        final InitDirective initDirective = directive.getInit();

        // Swazzle the fields
        for (final FieldDirective fieldDirective : directive.getFields().values()) {
            swazzleField(clazz, fieldDirective);
        }

        // Swazzle the init
        if (initDirective != null) {
            swazzleInit(clazz, initDirective);
        }

        // Swazzle the constructors
        for (final ConstructorDirective constructorDirective : directive.getConstructors().values()) {
            swazzleConstructor(clazz, constructorDirective);
        }

        // Swazzle the methods
        for (final MethodDirective methodDirective : directive.getMethods().values()) {
            swazzleMethod(clazz, methodDirective);
        }
    }

    /**
     * Swazzles the field described by the given {@code FieldDirective} instance.
     *
     * @param clazz the input class
     * @param directive the swazzle field directive to be used to generate swazzling code
     *
     * @throws Exception
     */
    void swazzleField(CtClass clazz, FieldDirective directive) throws Exception {
        // The field type is looked up by name in the pool and throws if it cannot be found.
        clazz.addField(new CtField(classPool.get(directive.getType()), directive.getName(), clazz));
    }

    /**
     * Swazzles the class(s) initialization code described by the given {@code InitDirective} instance.
     *
     * @param clazz the input class
     * @param directive the swazzle init directive to be used to generate swazzling code
     *
     * @throws Exception
     */
    void swazzleInit(CtClass clazz, InitDirective directive) throws Exception {
        // Initialize the strings
        final String preSuper = directive.getPreSuper();
        // The init code is injected into every constructor that calls super; one that calls
        // this(...) runs it through the constructor it delegates to.
        final String postSuper = directive.getPostSuper();
        final String postBody = directive.getPostBody();

        // Iterate through all the constructors
        for (final CtConstructor constructor : clazz.getConstructors()) {
            if (!constructor.callsSuper()) {
                continue;
            }

            // If the directive contains a pre-super String, then inject the code before the
            // call to the super class constructor
            if (!StringUtils.isBlank(preSuper)) {
                // insertBefore puts code ahead of the super call, so it must not use this.
                constructor.insertBefore(preSuper);
            }

            // If the directive contains a post-super String, then inject the code in the
            // body after the call to the super class constructor
            if (!StringUtils.isBlank(postSuper)) {
                // insertBeforeBody puts code after the super or this call but before the rest of
                // the constructor.
                constructor.insertBeforeBody(postSuper);
            }

            // If the directive contains a post-body String, then inject the code after
            // the original body of the constructor
            if (!StringUtils.isBlank(postBody)) {
                constructor.insertAfter(postBody);
            }
        }
    }

    /**
     * Swazzles the class constructor described by the given {@code ConstructorDirective} instance.
     *
     * @param clazz the input class
     * @param directive the swazzle constructor directive to be used to generate swazzling code
     *
     * @throws Exception
     */
    void swazzleConstructor(CtClass clazz, ConstructorDirective directive) throws Exception {

        // Find the correct constructor using the given signature
        final CtConstructor constructor = clazz.getConstructor(directive.getSignature());

        // Initialize the strings
        final String preSuper = directive.getPreSuper();
        final String postSuper = directive.getPostSuper();
        final String postBody = directive.getPostBody();
        final String body = directive.getBody();

        // Inject the pre-super code before the call to the super class constructor
        if (!StringUtils.isBlank(preSuper)) {
            constructor.insertBefore(preSuper);
        }

        // Inject the post-super code after the call to the super class constructor
        if (!StringUtils.isBlank(postSuper)) {
            constructor.insertBeforeBody(postSuper);
        }

        // Inject the post-body code after the original body of the constructor
        if (!StringUtils.isBlank(postBody)) {
            constructor.insertAfter(postBody);
        }

        // Replace the original body of the constructor
        if (!StringUtils.isBlank(body)) {
            // Runs last, so a non-blank body replaces any code inserted above.
            constructor.setBody(CtNewConstructor.make(body, clazz), null);
        }
    }

    /**
     * Swazzles the class method described by the given {@code MethodDirective} instance.
     *
     * @param clazz the input class
     * @param directive the swazzle method directive instance to be used to generate swazzling code
     *
     * @throws Exception
     */
    void swazzleMethod(CtClass clazz, MethodDirective directive) throws Exception {
        final CtMethod method = JavassistUtils.findDeclaredMethod(clazz, directive.getName(), directive.getSignature());

        String methodName;

        // If the method is declared in the class, rename it and make it private;
        // otherwise the swazzled method calls the super class implementation
        if (method != null) {
            // The original method is renamed and made private so the generated method can take its
            // name and call it.
            methodName = getNextSwazzledMethodName(clazz, method.getName());
            method.setName(methodName);
            // A new index is used each time, so a second directive on the same method wraps the
            // first wrapper instead of replacing it.
            method.setModifiers(Modifier.setPrivate(method.getModifiers()));
        } else {
            // With no own declaration the generated method delegates to the parent, for example
            // "super.onCreate".
            methodName = SwazzleConstants.JAVA_KEYWORD_PREFIX_SUPER + directive.getName();
        }

        // Replace the swazzle macros
        final StringBuffer buffer = new StringBuffer();
        // Every "$." followed by upper-case letters is a macro; "$.METHOD" becomes the renamed or
        // super target.
        final Matcher matcher = SWAZZLE_METHOD_BODY_PATTERN.matcher(directive.getBody());

        while (matcher.find()) {
            String macro = matcher.group(PATTERN_GROUP_MACRO);

            // The group can match zero letters, so a bare "$." yields an empty macro and is
            // rejected as unknown, never null.
            if (macro == null) {
                throw new SwazzlerException(String.format("Null macro is method swazzle directive definition " +
                        "{class=%s, method=%s}.", clazz.getName(), directive.getName()));
            }

            switch (macro) {
                case SwazzleConstants.SWAZZLE_MACRO_METHOD:
                    // quoteReplacement is needed because the name may hold "$" or "\", which
                    // appendReplacement would treat as group references.
                    matcher.appendReplacement(buffer, Matcher.quoteReplacement(methodName));
                    break;
                default:
                    throw new SwazzlerException(String.format("Unknown macro in method swazzle directive definition " +
                            "{macro=%s, class=%s, method=%s}.", macro, clazz.getName(), directive.getName()));
            }
        }

        // Write out the remainder of the buffer and set the body of the method
        matcher.appendTail(buffer);

        // Create the method and inject the check
        final CtMethod swazzledMethod = CtNewMethod.make(buffer.toString(), clazz);
        // When the runtime class ID differs from this class's ID, as for a subclass that was also
        // swazzled, the check skips this wrapper and calls the target directly.
        swazzledMethod.insertBefore(getSwazzleInjectCheck(swazzledMethod.getReturnType(), methodName));

        clazz.addMethod(swazzledMethod);
    }

    /**
     * A method that is called before swazzling can begin on a class. The purpose of this method is to inject any
     * required data into a class prior to swazzling. Currently it is used to inject the {@code long} class ID
     * value and the method to return that value.
     *
     * @param clazz the input class
     *
     * @throws Exception
     */
    void onPreSwazzleClass(CtClass clazz) throws Exception {
        // Create the class ID field
        CtField classIdField = new CtField(classPool.get("long"),
                "$_classId", clazz);
        // The field is static, so each class keeps its own ID and subclasses do not share it.
        classIdField.setModifiers(Modifier.STATIC);
        // The constant is a CRC32 hash of the class name, so the same class always gets the same
        // ID across builds.
        clazz.addField(classIdField,
                CtField.Initializer.constant(HashUtils.generateCrc32Hash(clazz.getName())));

        // Create the "get class ID" method
        clazz.addMethod(CtNewMethod.make(String.format(METHOD_DEF_GET_CLASS_ID, clazz.getName()), clazz));
    }

    // region HELPER METHODS

    /**
     * Returns the injected code used to check the class ID and call the appropriate swazzled method.
     *
     * @param returnType the return type of the method
     * @param methodName the name of the swazzled method
     *
     * @return the injected code used to check the class ID and call the appropriate swazzled method
     */
    private String getSwazzleInjectCheck(CtClass returnType, String methodName) {
        // Void methods need the form that returns with no value; all others return the call
        // result.
        return String.format(returnType.equals(CtPrimitiveType.voidType) ?
                NO_RETURN_SWAZZLE_INJECT_CHECK : RETURN_SWAZZLE_INJECT_CHECK, methodName);
    }

    /**
     * Determines the appropriate name for the next swazzled method by adding the correct method index to the given
     * method name.
     *
     * @param clazz the input class
     * @param methodName the name of the swazzled method
     *
     * @return the name of the swazzled method to be created
     */
    private String getNextSwazzledMethodName(final CtClass clazz, final String methodName) {
        if (clazz == null) {
            throw new IllegalArgumentException("Input class is null.");
        }

        if (StringUtils.isBlank(methodName)) {
            throw new IllegalArgumentException("Input method Name is null or empty.");
        }

        // The count of methods already named with this prefix gives the next index; for example,
        // with onCreate and the suffix "S", onCreateS0 existing gives onCreateS1.
        final long methodIndex = Arrays.stream(clazz.getDeclaredMethods())
                .filter(declaredMethod -> declaredMethod.getName().startsWith(String.format("%s%s", methodName,
                        methodSuffix))).count();
        return String.format("%s%s%d", methodName, methodSuffix, methodIndex);
    }

    // endregion

}
