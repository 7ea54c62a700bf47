package io.embrace.android.gradle.swazzler.plugin;

import com.android.build.gradle.AppExtension;
import com.android.build.gradle.api.ApplicationVariant;
import com.android.build.gradle.tasks.MergeResources;

import io.embrace.android.gradle.swazzler.BuildInfo;
import io.embrace.android.gradle.swazzler.Context;
import io.embrace.android.gradle.swazzler.Logger;
import io.embrace.android.gradle.swazzler.constant.TestCheckpoints;
import io.embrace.android.gradle.swazzler.plugin.registration.NdkUploadTaskRegistration;
import io.embrace.android.gradle.swazzler.plugin.registration.TaskRegistrationUtilsKt;
import io.embrace.android.gradle.swazzler.plugin.task.DeobfuscationArtifactUploadTask;
import io.embrace.android.gradle.swazzler.plugin.task.EmbraceProjectCleanTask;
import io.embrace.android.gradle.swazzler.plugin.task.EmbraceRNSourcemapGeneratorTask;
import io.embrace.android.gradle.swazzler.plugin.task.GradleTask;
import io.embrace.android.gradle.swazzler.plugin.task.ResourceInjectionTask;
import io.embrace.android.gradle.swazzler.plugin.task.SwazzlingRulesCleanerTask;
import io.embrace.android.gradle.swazzler.plugin.task.SwazzlingRulesGeneratorTask;
import io.embrace.android.gradle.swazzler.plugin.task.TaskException;
import io.embrace.android.gradle.swazzler.service.sentry.SentryManager;
import io.embrace.android.gradle.swazzler.util.AgpVersion;

import java.util.Collections;
import java.util.concurrent.Callable;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.gradle.api.Action;
import org.gradle.api.Project;
import org.gradle.api.Task;
import org.gradle.api.UnknownTaskException;
import org.gradle.api.tasks.TaskContainer;
import org.gradle.api.tasks.TaskProvider;
import org.jetbrains.annotations.NotNull;

/**
 * Gradle calls this action once per variant, and every call registers a fresh set of per-variant
 * tasks.
 */
final class TaskRegistrationAction<
    Variant extends ApplicationVariant, AndroidExtension extends AppExtension>
    implements Action<Variant> {
  private static final String TOOL_R8 = "R8";
  private static final String TOOL_PROGUARD = "Proguard";
  /**
   * First %s is the tool and second is the capitalized variant, so Proguard and "release" give
   * transformClassesAndResourcesWithProguardForRelease.
   */
  private static final String OBFUSCATION_TASK_PRE_36 =
      "transformClassesAndResourcesWith%sFor%s"; // transformClassesAndResourcesWithR8ForDebug
  /**
   * The argument order is the reverse of the template above: variant first, then tool, so
   * "release" and R8 give minifyReleaseWithR8.
   */
  private static final String OBFUSCATION_TASK_36 = "minify%sWith%s"; // minifyDebugWithR8
  private static final Logger logger = Logger.newLogger(TaskRegistrationAction.class);
  private final Context context;
  private final AndroidExtension androidExtension;
  /**
   * Cached task container, used to hook React Native copy tasks through configureEach.
   */
  private final TaskContainer projectTasks;
  private final Project project;

  /**
   * The project is not passed to Validate, so a null project fails at the getTasks call with a
   * NullPointerException.
   */
  TaskRegistrationAction(
      final Context context,
      final AndroidExtension androidExtension,
      final Project project) {
    this.project = project;
    // Validate.notNull throws a NullPointerException carrying this message, so a bad argument
    // stops construction before any field besides project is set.
    Validate.notNull(context, "Context is null.");
    Validate.notNull(androidExtension, "Android Extension is null.");
    this.context = context;
    this.androidExtension = androidExtension;
    this.projectTasks = project.getTasks();
  }

  @Override
  public void execute(@NotNull final Variant variant) {
    try {
      Validate.notNull(variant, "Variant is null.");
      logger.info("Attempting to build Embrace config for variants.");
      // The variant config is built before any task is registered, since the registration helpers
      // consult the swazzler configuration.
      context.getEmbraceVariantsConfig().buildConfigForVariant(context, variant);

      // Must precede registerResourceInjectionTask, whose configure block calls
      // context.getBuildInfo(variant) for the build id.
      context.registerBuildInfo(new BuildInfo(variant));
      logger.info(
          String.format("Swazzler tasks registration started for variant %s.", variant.getName()));

      // Register ResourceInjectionTask
      registerResourceInjectionTask(variant);
      // Register DeobfuscationArtifactUploadTask
      registerDeobfuscationArtifactUploadTask(variant);
      // Register SwazzlingRulesTask if needed
      registerSwazzlingRulesTask(variant);
      // Runs after the core tasks, and its failures are mostly logged rather than thrown, so a
      // React Native problem does not stop NDK registration.
      registerReactNativeBundleRetrieverTask(variant);
      registerNdkUploadTask(variant);

      logger.info(String.format("Swazzler tasks registration finished for variant %s.",
          variant.getName()));
    } catch (Exception e) {
      // The exception is reported and then rethrown so the Gradle build still fails. The try block
      // throws no checked exceptions, so Java's precise rethrow lets this compile without a throws
      // clause.
      SentryManager.getInstance(context).sendException(e);
      throw e;
    }
  }

  /**
   * Registers three chained tasks (project clean, rules clean, rules generation) unless swazzling
   * is disabled for the variant or the ASM transform path applies.
   */
  private void registerSwazzlingRulesTask(Variant variant) {
    try {
      if (context.getSwazzlerConfiguration()
          .isSwazzlingDisabledForVariant(variant.getName())) {
        logger.info(
            "Skipping registering swazzling rules because swazzling is disabled for this variant="
                + variant.getName());
        return;
      }

      // Skip registering swazzling rules if the ASM transform API is available and used
      boolean useAsmTransformApi = ProjectPropertiesKt.getUseAsmTransformApi(project);
      // Both conditions are needed. On an older AGP the rules tasks are registered even when the
      // property is set.
      if (AgpVersion.isAtLeast(AgpVersion.AGP_4_2_2.INSTANCE) && useAsmTransformApi) {
        return;
      }

      // For each build variant create the following tasks:
      // 1) cleanEmbraceProjectFor$variant : task for variant independent cleanup.
      // 2) cleanEmbraceSwazzlingRulesFor$variant : task for variant specific cleanup.
      // 3) generateEmbraceSwazzlingRulesFor$variant : task for generating Swazzling rules for the
      // variant.

      TaskProvider<EmbraceProjectCleanTask> embraceProjectCleanTask =
          GradleTask.registerTaskForVariant(
              context,
              "cleanEmbraceProjectFor",
              EmbraceProjectCleanTask.class,
              androidExtension,
              variant);

      // Registering all three providers before configuring any lets each configure block refer to
      // the others.
      TaskProvider<SwazzlingRulesCleanerTask> rulesCleanerTask =
          GradleTask.registerTaskForVariant(
              context,
              "cleanEmbraceSwazzlingRulesFor",
              SwazzlingRulesCleanerTask.class,
              androidExtension,
              variant);

      TaskProvider<SwazzlingRulesGeneratorTask> rulesGenerator =
          GradleTask.registerTaskForVariant(
              context,
              "generateEmbraceSwazzlingRulesFor",
              SwazzlingRulesGeneratorTask.class,
              androidExtension,
              variant);

      // cleanEmbraceProjectFor$variant
      embraceProjectCleanTask.configure(task -> {
        // Resolved by name at configuration time. The clean task runs after clean and is followed
        // by preBuild.
        task.finalizedBy(TaskRegistrationUtilsKt.tryGetTaskProvider(project, "preBuild"));
        task.dependsOn(TaskRegistrationUtilsKt.tryGetTaskProvider(project, "clean"));
        // This builds a chain: project clean is finalized by rules clean, which in turn is
        // finalized by transformClassesWithSwazzleFor<Variant>.
        task.finalizedBy(rulesCleanerTask);

        logger.debug(
            "Successfully realized Gradle task: " + embraceProjectCleanTask.getName());
      });

      // The checkpoint is recorded at registration, not when the lazy configure block above
      // actually runs.
      TestCheckpoints.registered(embraceProjectCleanTask.getName());

      // cleanEmbraceSwazzlingRulesFor$variant
      rulesCleanerTask.configure(task -> {
        // For the variant "debug" the finalizer looked up is transformClassesWithSwazzleForDebug.
        task.finalizedBy(
            TaskRegistrationUtilsKt.tryGetTaskProvider(project,
                String.format("transformClassesWithSwazzleFor%s",
                    StringUtils.capitalize(variant.getName()))));

        logger.debug(
            "Successfully registered Gradle task: " + rulesCleanerTask.getName());
      });

      TestCheckpoints.registered(rulesCleanerTask.getName());

      // generateEmbraceSwazzlingRulesFor$variant
      rulesGenerator.configure(task -> {
        // The generator runs only after both cleaners and assemble<Variant> (for example
        // assembleRelease), so the rules are produced from a freshly assembled build.
        task.dependsOn(embraceProjectCleanTask);
        task.dependsOn(rulesCleanerTask);
        task.dependsOn(TaskRegistrationUtilsKt.tryGetTaskProvider(project,
            String.format("assemble%s", StringUtils.capitalize(variant.getName()))));

        logger.debug(
            "Successfully registered Gradle task: " + rulesGenerator.getName());
      });

      TestCheckpoints.registered(rulesGenerator.getName());
    } catch (UnknownTaskException e) {
      logger.info(
          String.format(
              "Missing dependent Gradle task(s). Skipping registration of Gradle task: {name=%s, variant=%s}.",
              "generateEmbraceSwazzlingRulesFor", variant.getName()));
      TestCheckpoints.exception(e);
    }
  }

  /**
   * Makes mergeResources depend on a per-variant resource injection task. A missing dependency
   * aborts the build instead of being skipped.
   */
  private void registerResourceInjectionTask(Variant variant) {
    if (TaskRegistrationUtilsKt.isTaskRegistered(project,
        "injectEmbraceResources",
        variant)) {
      logger.warn(
          String.format(
              "Inject Embrace resources task found for variant %s in the task graph. Skipping task registration.",
              variant.getName()));
      return;
    }

    try {
      TaskProvider<ResourceInjectionTask> resourceInjectionTask =
          GradleTask.registerTaskForVariant(
              context,
              "injectEmbraceResources",
              ResourceInjectionTask.class,
              androidExtension,
              variant);

      resourceInjectionTask.configure(task -> {
        // Runs lazily when Gradle realizes the task, and relies on the BuildInfo that execute
        // registered for this variant.
        task.initializeBuildId(context.getBuildInfo(variant).getBuildId());
      }
      );

      // Resources are injected before the variant's resources are merged, so the merge picks them
      // up.
      variant.getMergeResourcesProvider().configure(task -> {
        task.dependsOn(resourceInjectionTask);
      });

      TestCheckpoints.registered(resourceInjectionTask.getName());
    } catch (UnknownTaskException e) {
      // The failure is wrapped with the task and variant names and rethrown, and execute then
      // reports it to Sentry.
      TaskException taskException =
          new TaskException(
              String.format(
                  "Missing dependent Gradle task(s). Failed registering Gradle task: {name=%s, variant=%s}.",
                  "injectEmbraceResources", variant.getName()),
              e);
      TestCheckpoints.exception(taskException);
      throw taskException;
    }
  }

  private void registerDeobfuscationArtifactUploadTask(Variant variant) {
    if (TaskRegistrationUtilsKt.isTaskRegistered(project,
        "deobfuscationArtifactUploadTask",
        variant)) {
      logger.warn(String.format(
          "Deobfuscation artifact upload task found for variant %s in the task graph. Skipping task registration.",
          variant.getName()));
      return;
    }

    boolean registeredTask = false;
    // Register Artifact upload task
    TaskProvider<DeobfuscationArtifactUploadTask> deobfuscationArtifactUploadTask =
        GradleTask.registerTaskForVariant(
            context,
            "deobfuscationArtifactUploadTask",
            DeobfuscationArtifactUploadTask.class,
            androidExtension,
            variant);

    // find the task from the list of registered plugin tasks, where the task name would be of the
    // format
    // minify*WithR8,transformClassesAndResourcesWithR8For , minify*WithProguard and
    // transformClassesAndResourcesWithProguardFor
    String variantCapitalized = StringUtils.capitalize(variant.getName());
    // Four candidate names, covering both naming templates for each of the two tools.
    TaskProvider<Task> proguardTaskPre36 =
        TaskRegistrationUtilsKt.tryGetTaskProvider(project, String.format(OBFUSCATION_TASK_PRE_36, TOOL_PROGUARD, variantCapitalized));
    TaskProvider<Task> proguardTask36 =
        TaskRegistrationUtilsKt.tryGetTaskProvider(project, String.format(OBFUSCATION_TASK_36,  variantCapitalized, TOOL_PROGUARD));
    TaskProvider<Task> r8TaskPre36 =
        TaskRegistrationUtilsKt.tryGetTaskProvider(project, String.format(OBFUSCATION_TASK_PRE_36, TOOL_R8, variantCapitalized));
    TaskProvider<Task> r8Task36 =
        TaskRegistrationUtilsKt.tryGetTaskProvider(project, String.format(OBFUSCATION_TASK_36,  variantCapitalized, TOOL_R8));

    // Checked in a fixed priority order (Proguard old-style, Proguard, R8 old-style, R8), and only
    // the first match is wired.
    if (TaskRegistrationUtilsKt.isTaskRegistered(proguardTaskPre36)) {
      registeredTask = registerTask(proguardTaskPre36, deobfuscationArtifactUploadTask);
    } else if (TaskRegistrationUtilsKt.isTaskRegistered(proguardTask36)) {
      registeredTask = registerTask(proguardTask36, deobfuscationArtifactUploadTask);
    } else if (TaskRegistrationUtilsKt.isTaskRegistered(r8TaskPre36)) {
      registeredTask = registerTask(r8TaskPre36, deobfuscationArtifactUploadTask);
    } else if (TaskRegistrationUtilsKt.isTaskRegistered(r8Task36)) {
      registeredTask = registerTask(r8Task36, deobfuscationArtifactUploadTask);
    }

    if (registeredTask) {
      logger.debug(
          String.format(
              "Successfully registered Gradle task: {name=%s, variant=%s}.",
              deobfuscationArtifactUploadTask.getName(), variant.getName()));
      TestCheckpoints.registered(deobfuscationArtifactUploadTask.getName());
    } else {
      logger.info(
          String.format(
              "Missing dependent Gradle task(s). Skipping registration of Gradle task: {name=%s, variant=%s}.",
              "deobfuscationArtifactUploadTask", variant.getName()));
    }
  }

  // Finalizes the obfuscationTask with embraceArtifactUploadTask
  private boolean registerTask(TaskProvider<?> obfuscationTask, TaskProvider<?> embraceArtifactUploadTask) {
    embraceArtifactUploadTask.configure(task -> task.dependsOn(obfuscationTask));
    obfuscationTask.configure(task -> task.finalizedBy(embraceArtifactUploadTask));
    return true;
  }

  /**
   * Adds the sourcemap generator as a lazy dependency of copy<Variant>BundledJs, unless config
   * disables it or the generator already exists.
   */
  private void registerReactNativeBundleRetrieverTask(Variant variant) {
    if (context.getSwazzlerConfiguration().isRNBundleRetrieverDisabled()) {
      logger.info(String.format(
          "React Native bundle retriever task is disabled by Embrace config for variant %s.",
          variant.getName()));
      return;
    }

    logger.info(String.format(
        "React Native bundle retriever task is enabled for variant %s.",
        variant.getName()));

    if (TaskRegistrationUtilsKt.isTaskRegistered(project,
        "embraceRNSourcemapGeneratorFor",
        variant)) {
      logger.warn(String.format(
          "Embrace React Native sourcemap generator task found for variant %s in the task graph. Skipping task registration.",
          variant.getName()));
      return;
    }

    TaskProvider<EmbraceRNSourcemapGeneratorTask> embraceRNSourcemapGeneratorTask =
        GradleTask.registerTaskForVariant(
            context,
            "embraceRNSourcemapGeneratorFor",
            EmbraceRNSourcemapGeneratorTask.class,
            androidExtension,
            variant);

    try {
      // configureEach applies to tasks already present and to those added later, so a copy task
      // registered after this point is still matched by name.
      projectTasks.configureEach(task -> {
        // For the variant "release" the name matched is copyReleaseBundledJs.
        if (task.getName().equals(
            String.format("copy%sBundledJs", StringUtils.capitalize(variant.getName())))) {

          // The Callable is evaluated when Gradle resolves dependencies. It adds the generator
          // only if a package<Variant> provider is found, and returning an empty list adds no
          // dependency.
          task.dependsOn((Callable<?>) () -> {
            TaskProvider<Task> packageTaskProvider =
                TaskRegistrationUtilsKt.tryGetTaskProvider(project,
                    String.format("package%s", StringUtils.capitalize(variant.getName())));
            if (packageTaskProvider != null) {
              return embraceRNSourcemapGeneratorTask;
            } else {
              return Collections.emptyList();
            }
          });

          logger.debug(
                  String.format(
                          "Successfully registered Gradle task: %s",
                          embraceRNSourcemapGeneratorTask.getName()));

          // Recorded only when a matching copy task is configured, so no checkpoint appears for
          // projects without one.
          TestCheckpoints.registered(embraceRNSourcemapGeneratorTask.getName());
        }
      });
    } catch (UnknownTaskException e) {
      TaskException taskException = new TaskException(
          String.format(
              "Missing dependent Gradle task(s). Failed registering Gradle task: {name=%s, variant=%s}.",
              "embraceRNSourcemapGeneratorFor", variant.getName()),
          e);
      TestCheckpoints.exception(taskException);
      throw taskException;
    } catch (Exception e) {
      logger.error("Error when attempting to handle check for whether to add React Native task.",
          e);
      TestCheckpoints.exception(e);
    }
  }

  /**
   * NDK upload registration is delegated to a separate Action that runs for the same variant with
   * the same context and extension.
   */
  private void registerNdkUploadTask(Variant variant) {
    Action<Variant> ndkUploadTaskRegistration =
        new NdkUploadTaskRegistration<>(context, androidExtension);
    ndkUploadTaskRegistration.execute(variant);
  }
}
