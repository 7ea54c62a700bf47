package io.embrace.android.gradle.swazzler.plugin;

import com.android.build.gradle.AppExtension;

import io.embrace.android.gradle.swazzler.Context;
import io.embrace.android.gradle.swazzler.Logger;
import io.embrace.android.gradle.swazzler.SwazzlerException;
import io.embrace.android.gradle.swazzler.compile.swazzler.SwazzlerConfiguration;
import io.embrace.android.gradle.swazzler.config.ConfigStore;
import io.embrace.android.gradle.swazzler.config.ConfigStoreException;
import io.embrace.android.gradle.swazzler.config.YamlConfigStoreSource;
import io.embrace.android.gradle.swazzler.constant.TestCheckpoints;
import io.embrace.android.gradle.swazzler.instrumentation.AsmCompatibilityHelper;
import io.embrace.android.gradle.swazzler.instrumentation.AsmTasks;
import io.embrace.android.gradle.swazzler.plugin.dependency.DependencyException;
import io.embrace.android.gradle.swazzler.plugin.dependency.DependencyManager;
import io.embrace.android.gradle.swazzler.plugin.extension.EmbraceExtension;
import io.embrace.android.gradle.swazzler.plugin.extension.SwazzlerExtension;
import io.embrace.android.gradle.swazzler.plugin.transform.SwazzleTransform;
import io.embrace.android.gradle.swazzler.service.sentry.SentryManager;
import io.embrace.android.gradle.swazzler.util.FileUtils;

import java.io.IOException;

import kotlin.Lazy;
import kotlin.LazyKt;

import org.gradle.api.Plugin;
import org.gradle.api.Project;
import org.gradle.api.plugins.ExtensionContainer;
import org.gradle.api.plugins.PluginManager;

/**
 * Swazzler Plugin.
 *
 * <p>
 * Responsible for initializing and instrumenting the client's application classes.
 */
public final class SwazzlerPlugin implements Plugin<Project> {

    private static final String CONFIG_DEFAULT_FILE = "/config/default.yaml";
    private static final String PROPERTY_KEY_ANDROID = "android";

    public static final String EMBRACE_LOG_LEVEL = "embrace.logLevel";
    public static final String EMBRACE_USE_ASM_TRANSFORM_API = "embrace.useAsmTransformApi";
    public static final String EMBRACE_INSTRUMENTATION_SCOPE = "embrace.instrumentationScope";
    public static final String EMBRACE_CHECKPOINTS = "embrace.checkpoints";

    private static final String EXTENSION_EMBRACE = "embrace";
    private static final String EXTENSION_SWAZZLER = "swazzler";

    private static final Logger logger = Logger.newLogger(SwazzlerPlugin.class);

    /**
     * Static so the lambdas and listeners registered below share it; each apply overwrites it, so
     * with several applications of the plugin in one build the last one wins.
     */
    private static Context context;

    @Override
    public void apply(Project project) throws SwazzlerException {
        Logger.setEmbraceLogLevel(ProjectPropertiesKt.getLogLevel(project));
        // Checkpoints must be initialised before started(), otherwise started is recorded in the
        // previous instance.
        TestCheckpoints.init((String) project.getProperties().get(EMBRACE_CHECKPOINTS));
        TestCheckpoints.started();

        PluginManager pluginManager = project.getPluginManager();
        // Everything runs only once the Android application plugin is applied; for other project
        // types nothing beyond the checkpoints is set up.
        pluginManager.withPlugin("com.android.application", plugin -> {
            // Configure Embrace plugin
            logger.info("Linking Embrace.io swazzling operations into build process.");

            try {
                // This flag picks the instrumentation path and is also passed to the context as
                // disableSwazzlingRules.
                boolean usingASM = AsmCompatibilityHelper.INSTANCE.shouldUseASM(project);

                // Initialize context
                context = initializeSwazzlerContext(project, usingASM);

                // Get the Android build extension
                AppExtension androidExtension = (AppExtension) project.getProperties().get(PROPERTY_KEY_ANDROID);

                // Register Swazzle transform
                if (usingASM) {
                    project.getLogger().info("Using WebObject ASM API for Swazzling");
                    // Lazy because the configuration is only built in afterEvaluate, so reading it
                    // now would see nothing yet.
                    Lazy<SwazzlerConfiguration> cfg = LazyKt.lazy(() -> {
                        return context.getSwazzlerConfiguration();
                    });
                    AsmTasks.registerAsmTasks(project, cfg, context);
                } else {
                    project.getLogger().info("Using Transform API for Swazzling");
                    registerSwazzlerTransformer(androidExtension);
                }

                // Register project evaluation listener
                registerEvaluationListener(project);

                // Register all required tasks
                // WARNING: Using afterEvaluate is dangerous since it can lead to random errors,
                // but in this case is required to configure the plugin after the client project
                // has been evaluated and the script executed.
                logger.info("Registering Project's after evaluation listener.");
                // The extensions only hold user values after the build script runs, so
                // configuration and variant tasks wait until then.
                project.afterEvaluate(p -> onProjectEvaluated(p, androidExtension));
                // finished marks only that registration succeeded, not that the afterEvaluate work
                // has run.
                TestCheckpoints.finished();
            } catch (Exception exception) {
                TestCheckpoints.exception(exception);
                // context may still be null here if creating it failed, in which case nothing is
                // sent to Sentry.
                handlePluginException(context, exception);
            }
        });
    }

    /**
     * Callback executed when the parent project has been evaluated; tries to register all Swazzler
     * tasks.
     *
     * <p>
     * WARNING: Using afterEvaluate is dangerous since it can lead to random errors.
     *
     * @param evaluatedProject The project that has been evaluated
     * @param androidAppExtension The Android application extension
     */
    private void onProjectEvaluated(final Project evaluatedProject, AppExtension androidAppExtension) {
        try {
            logger.info("Project has been evaluated, Embrace.io tasks will try to get registered.");

            // Build swazzler configuration object
            initializeConfiguration(evaluatedProject);

            // Register dependencies injector
            registerDependencyManager(evaluatedProject);

            // Register Swazzler task
            logger.debug("Executing task registration action for each variant.");
            // configureEach also covers variants created later, not only those existing now.
            androidAppExtension.getApplicationVariants().configureEach(
                    new TaskRegistrationAction<>(context, androidAppExtension, evaluatedProject)
            );

            logger.info("Successfully registered Embrace.io swazzling operations into build process.");
        } catch (Exception e) {
            handlePluginException(context, e);
        }
    }

    private void initializeConfiguration(final Project evaluatedProject) {
        logger.debug("Building swazzler configuration");

        // Parse configuration
        SwazzlerConfiguration swazzlerConfiguration = SwazzlerConfiguration.buildFrom(
                evaluatedProject,
                context.getSwazzlerExtension()
        );

        // Set built configuration
        context.setSwazzlerConfiguration(swazzlerConfiguration);
    }

    /**
     * Always throws, so the build fails after any reported plugin error.
     */
    private void handlePluginException(final Context context, final Exception e) {
        SwazzlerException ex = new SwazzlerException("An exception was thrown while executing SwazzlerPlugin.", e);
        // Send exception to Sentry
        if (context != null) {
            SentryManager.getInstance(context).sendException(ex);
        }

        throw ex;
    }

    /**
     * Builds a Swazzler Context instance.
     *
     * @param project The project the extensions are registered on.
     * @return A Swazzler Context instance.
     * @throws IOException If a reading error occurs.
     * @throws ConfigStoreException If the config yaml classpath doesn't exist
     *     or could not be loaded properly.
     */
    private Context initializeSwazzlerContext(
            final Project project,
            boolean disableSwazzlingRules
    ) throws IOException, ConfigStoreException {
        logger.info("Initializing Swazzler context.");

        // Register all extensions
        ExtensionContainer extensionsContainer = project.getExtensions();
        // Extension names must be unique per project; applying the plugin twice on one project
        // fails here.
        SwazzlerExtension swazzlerExtension = extensionsContainer.create(
                EXTENSION_SWAZZLER,
                SwazzlerExtension.class,
                project
        );
        EmbraceExtension embraceExtension = extensionsContainer.create(
                EXTENSION_EMBRACE,
                EmbraceExtension.class,
                project
        );

        // Load Config
        ConfigStore configStore = new ConfigStore();
        YamlConfigStoreSource defaultConfigSource =
                new YamlConfigStoreSource(FileUtils.readFileFromResources(CONFIG_DEFAULT_FILE));
        // Only the bundled default YAML is loaded; a missing resource surfaces as an exception
        // from this step.
        configStore.load(defaultConfigSource);

        Context context = new Context(
                configStore,
                project,
                disableSwazzlingRules,
                swazzlerExtension,
                embraceExtension
        );
        logger.info("Successfully initialized Swazzler context.");
        return context;
    }

    /**
     * Registers the {@link SwazzlerProjectEvaluationListener} that is responsible for making sure
     * Sentry receives any possible exceptions.
     *
     * @param project The Android application project.
     */
    private void registerEvaluationListener(Project project) {
        logger.info("Registering the project evaluation listener.");

        project.getGradle()
               .addProjectEvaluationListener(
                       new SwazzlerProjectEvaluationListener(context)
               );

        logger.info("Successfully registered project evaluation listener.");
    }

    /**
     * Registers the {@link DependencyManager} that is responsible for resolving all
     * dependencies used to inject source code into the client's project.
     *
     * @param evaluatedProject The project that has been evaluated
     * @throws DependencyException If the configuration object could not be registered.
     */
    private void registerDependencyManager(final Project evaluatedProject) throws DependencyException {
        // Skipping this leaves dependency artifacts unresolved for injection, by configuration
        // choice.
        if (!context.getSwazzlerConfiguration().isDependencyInjectionDisabled()) {
            logger.info("Registering dependencies resolver.");
            // Add a listener to resolve the artifacts to inject
            evaluatedProject.getGradle().addListener(new DependencyManager(context));

            logger.info("Successfully registered dependencies resolver.");
        } else {
            logger.info("Dependencies resolver will not be registered because dependency injection is disabled.");
        }
    }

    private void registerSwazzlerTransformer(AppExtension androidExtension) {
        logger.info("Registering Swazzle transform.");

        androidExtension.registerTransform(
                new SwazzleTransform(context, androidExtension)
        );

        logger.info("Successfully registered Swazzle transform.");
    }

}
