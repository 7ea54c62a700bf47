package io.embrace.android.gradle.swazzler.plugin.task;

import com.android.build.gradle.AppExtension;
import com.android.build.gradle.api.ApplicationVariant;

import io.embrace.android.gradle.swazzler.Context;
import io.embrace.android.gradle.swazzler.constant.TestCheckpoints;
import io.embrace.android.gradle.swazzler.service.sentry.SentryManager;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.gradle.api.DefaultTask;
import org.gradle.api.tasks.TaskAction;
import org.gradle.api.tasks.TaskProvider;

/**
 * Root class for all Swazzler plugin tasks. This class provides the context and android extension
 * classes so you can use them without creating them manually. The execution order of a task
 * follows: {@link #init(Context, AppExtension, ApplicationVariant)}, {@link #onInit(Context, AppExtension, ApplicationVariant)}, then {@link #onRun()}.
 */
abstract public class GradleTask<Variant extends ApplicationVariant, AndroidExtension extends AppExtension>
    extends DefaultTask {

    /**
     * Set in init during task configuration, so onRun can rely on these fields; each stays null
     * until then.
     */
    protected Context context;
    protected AndroidExtension androidExtension;
    protected Variant variant;

    /**
     * Registers a GradleTask in the Gradle build.
     *
     * @param context              {@link Context} whose project the task is registered in.
     * @param name                 name of the task to register.
     * @param clazz                {@link Class} reference of the task.
     * @param androidExtension     {@link AppExtension} or sub-class.
     * @param variant              {@link ApplicationVariant} or sub-class.
     * @param <T>                  the {@link GradleTask} subclass to instantiate; it has to have a empty public constructor.
     * @param <Variant>            the {@link ApplicationVariant} sub-class.
     * @param <AndroidExtension>   the {@link AppExtension} or subclass.
     * @return a {@link TaskProvider} for some {@link GradleTask} in the context's project.
     */
    public static <T extends GradleTask,
        Variant extends ApplicationVariant,
        AndroidExtension extends AppExtension> TaskProvider<T> registerTaskForVariant(Context context,
                                                                                      String name,
                                                                                      Class<T> clazz,
                                                                                      AndroidExtension androidExtension,
                                                                                      Variant variant) {
        // Note that the androidExtension argument itself is never validated here, and a null one
        // would reach init unchecked.
        Validate.notNull(context, "Context is null.");
        Validate.notBlank(name, "Task name is null or blank.");
        Validate.notNull(clazz, "Task class reference is null.");
        Validate.notNull(variant, "Android extension is null.");
        Validate.notNull(variant, "Variant is null.");

        // The task name gets the capitalized variant name appended, e.g. "upload" with variant
        // "release" gives "uploadRelease". Registration is lazy, so init runs only when Gradle
        // actually creates the task.
        return context.getProject()
                      .getTasks()
                      .register(name +
                                    StringUtils.capitalize(variant.getName()),
                                clazz,
                                (T generatedTask) -> generatedTask.init(context, androidExtension, variant));
    }

    /**
     * Package-private so only registration drives initialization; subclasses customize it through
     * onInit instead.
     */
    void init(Context context, AndroidExtension androidExtension, Variant variant) throws TaskException {
        Validate.notNull(context, "Context is null.");
        Validate.notNull(context, "Android extension is null.");
        Validate.notNull(variant, "Variant is null.");

        this.context = context;
        this.androidExtension = androidExtension;
        this.variant = variant;
        // Any onInit failure is wrapped in a TaskException carrying the task name; the configured
        // checkpoint is recorded only on success.
        try {
            onInit(context, androidExtension, variant);
        } catch (Exception e) {
            TestCheckpoints.exception(e);
            throw new TaskException("An exception was thrown while initializing task: " + getName(), e);
        }
        TestCheckpoints.configured(getName());
    }

    @TaskAction
    public final void run() {
        try {
            onRun();
            TestCheckpoints.executed(this.getName());
        } catch (Exception rethrown) {
            SentryManager.getInstance(context)
                         .sendException(rethrown);
            TestCheckpoints.exception(rethrown);
            throw rethrown;
        }
    }

    /**
     * Empty by default; subclasses override it to do setup while the task is being configured.
     */
    public void onInit(Context context, AndroidExtension androidExtension, Variant variant) throws Exception {
    }

    abstract public void onRun();
}
