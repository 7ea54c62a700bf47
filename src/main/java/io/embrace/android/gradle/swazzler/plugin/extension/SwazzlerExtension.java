/*
 * Declares the swazzler block's settings as Gradle lazy properties, all created from the project's
 * object factory in the injected constructor: six Boolean switches, two string lists of jars and
 * classes to skip, and a set of variant names. The getters return the live property objects, so
 * the build script sets values on them and readers resolve them later. No defaults are set here,
 * so an unset property has no value unless something else gives it one.
 */
package io.embrace.android.gradle.swazzler.plugin.extension;

import javax.inject.Inject;

import org.gradle.api.Project;
import org.gradle.api.provider.ListProperty;
import org.gradle.api.provider.Property;
import org.gradle.api.provider.SetProperty;

/**
 * The {@code swazzler {}} block of the app's build script: how the plugin instruments the app.
 */
public class SwazzlerExtension {

    /**
     * The fields stay final and only their contents change. Reading an unset property with get
     * fails, so getOrElse is needed to supply a fallback.
     */
    private final Property<Boolean> forceIncrementalOverwrite;
    private final Property<Boolean> forceOkHttpWrapperInjection;
    private final Property<Boolean> forceVolleyWrapperInjection;
    private final Property<Boolean> disableDependencyInjection;
    private final Property<Boolean> disableRNBundleRetriever;
    private final Property<Boolean> encodeExtractedFileNames;
    private final ListProperty<String> jarSkipList;
    private final ListProperty<String> classSkipList;
    /**
     * A set, so naming a variant twice has the same effect as naming it once.
     */
    private final SetProperty<String> disabledSwazzlingVariants;

    @Inject
    public SwazzlerExtension(Project project) {
        forceIncrementalOverwrite = project.getObjects().property(Boolean.class);
        forceOkHttpWrapperInjection = project.getObjects().property(Boolean.class);
        forceVolleyWrapperInjection = project.getObjects().property(Boolean.class);
        disableDependencyInjection = project.getObjects().property(Boolean.class);
        disableRNBundleRetriever = project.getObjects().property(Boolean.class);
        encodeExtractedFileNames = project.getObjects().property(Boolean.class);
        // List properties keep the order entries were added and allow duplicates, unlike the
        // variant set below.
        jarSkipList = project.getObjects().listProperty(String.class);
        classSkipList = project.getObjects().listProperty(String.class);
        disabledSwazzlingVariants = project.getObjects().setProperty(String.class);
    }

    public Property<Boolean> getForceIncrementalOverwrite() {
        return forceIncrementalOverwrite;
    }

    public Property<Boolean> getForceOkHttpWrapperInjection() {
        return forceOkHttpWrapperInjection;
    }

    public Property<Boolean> getForceVolleyWrapperInjection() {
        return forceVolleyWrapperInjection;
    }

    public Property<Boolean> getDisableDependencyInjection() {
        return disableDependencyInjection;
    }

    public Property<Boolean> getDisableRNBundleRetriever() {
        return disableRNBundleRetriever;
    }

    public Property<Boolean> getEncodeExtractedFileNames() {
        return encodeExtractedFileNames;
    }

    public ListProperty<String> getJarSkipList() {
        return jarSkipList;
    }

    public ListProperty<String> getClassSkipList() {
        return classSkipList;
    }

    /**
     * Names of the variants whose swazzling is turned off.
     */
    public SetProperty<String> getDisabledSwazzlingVariants() {
        return disabledSwazzlingVariants;
    }
}
