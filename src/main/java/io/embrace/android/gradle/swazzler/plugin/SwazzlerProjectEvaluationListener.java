package io.embrace.android.gradle.swazzler.plugin;

import com.android.builder.model.Version;

import io.embrace.android.gradle.swazzler.Context;
import io.embrace.android.gradle.swazzler.service.sentry.SentryManager;

import org.apache.commons.lang3.Validate;
import org.gradle.api.Project;
import org.gradle.api.ProjectEvaluationListener;
import org.gradle.api.ProjectState;

/**
 * Listener thats responsible for tracking additional Project data, such as gradle version and
 * plugin variables required for debugging and understanding the state with which the plugin was
 * used.
 */
public final class SwazzlerProjectEvaluationListener implements ProjectEvaluationListener {

    /**
     * Shared {@link Context} between the main plugin and this listener.
     */
    private static Context sContext;

    /**
     * A null context is rejected up front because every Sentry call here depends on it.
     */
    SwazzlerProjectEvaluationListener(final Context context) {
        Validate.notNull(context, "Context is null.");
        setContext(context);
    }

    /**
     * Sets the shared {@link Context} between the main plugin and this listener.
     *
     * @param context Context instance.
     */
    private static void setContext(final Context context) {
        // Static field, so each new listener replaces the context used by every existing listener
        // and by setAppSentryTags.
        sContext = context;
    }

    @Override
    public void beforeEvaluate(final Project project) {
        // No-op
    }

    @Override
    public void afterEvaluate(final Project project, final ProjectState projectState) {
        try {
            // If the plugin has finished without failures then set the sentry tags.
            if (projectState.getFailure() == null) {
                setGlobalSentryTags(project);
            }
        } catch (final Exception e) {
            // If any exception is thrown then send it to Sentry.
            SentryManager.getInstance(sContext).sendException(e);

            // Re-throw the exception to make sure the build doesn't take place.
            throw e;
        }
    }

    /**
     * Sets up Sentry tags that change depending on the state of the app or swazzler version.
     *
     * @param project The project that is being evaluated.
     */
    private void setGlobalSentryTags(final Project project) {
        // Tags are recorded once per evaluated project; a later project sets the same keys again.
        SentryManager
                .getInstance(sContext)
                .addTag(
                        "gradle-version",
                        project.getGradle().getGradleVersion()
                );
        SentryManager
                .getInstance(sContext)
                .addTag(
                        "gradle-plugin-version",
                        Version.ANDROID_GRADLE_PLUGIN_VERSION
                );
    }

    /**
     * Sets up Sentry tags that change depending on the state of the app or swazzler version
     * (specific for linking+swazzling actions).
     *
     * @param apiToken API token value.
     * @param appId    Embrace.io application identifier.
     * @param variant  Name of the variant currently being modified.
     */
    public static void setAppSentryTags(final String apiToken,
                                        final String appId,
                                        final String variant) {
        // Keeps only the first 8 characters followed by a fixed mask; a token shorter than 8
        // characters or a null token throws here.
        final String obfuscatedApiToken = apiToken.substring(0, 8).concat(
                "************************"
        );

        SentryManager
                .getInstance(sContext)
                .addTag(
                        String.format("%s-%s", "api-token", variant),
                        obfuscatedApiToken
                );
        SentryManager
                .getInstance(sContext)
                .addTag(
                        String.format("%s-%s", "app-id", variant),
                        appId
                );
    }

}
