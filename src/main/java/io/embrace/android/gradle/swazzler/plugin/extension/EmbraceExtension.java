/*
 * Holds the values of the build script's embrace block. appId and apiToken are lazy Gradle
 * properties created from the project's object factory. Network and Session are plain mutable
 * holders that the network and session blocks configure in place. @Inject lets Gradle supply the
 * Project when it instantiates the extension.
 */
package io.embrace.android.gradle.swazzler.plugin.extension;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import org.gradle.api.Action;
import org.gradle.api.Project;
import org.gradle.api.provider.Property;

/**
 * The {@code embrace {}} block of the app's build script, used when no embrace-config.json is
 * found. The {@code network {}} and {@code session {}} blocks are deprecated and only detected.
 */
public class EmbraceExtension {

    private final Property<String> appId;
    private final Property<String> apiToken;
    /**
     * Created eagerly and never replaced, so repeated network blocks configure the same object and
     * their settings accumulate.
     */
    private final Network network = new Network();
    private final Session session = new Session();

    @Inject
    public EmbraceExtension(Project project) {
        appId = project.getObjects().property(String.class);
        apiToken = project.getObjects().property(String.class);
    }

    public Property<String> getAppId() {
        return appId;
    }

    public Property<String> getApiToken() {
        return apiToken;
    }

    public Network getNetwork() {
        return network;
    }

    /**
     * Runs the block's action directly on the shared holder, so a block setting
     * defaultCaptureLimit to 5 leaves 5 on the object getNetwork returns.
     */
    public void network(Action<? super Network> action) {
        action.execute(network);
    }

    public Session getSession() {
        return session;
    }

    public void session(Action<? super Session> action) {
        action.execute(session);
    }

    /**
     * Deprecated network settings.
     */
    public static class Network {
        /**
         * Null until set, which tells an unset limit apart from zero.
         */
        private Integer defaultCaptureLimit;
        private List<String> domains = new ArrayList<>();

        public Integer getDefaultCaptureLimit() {
            return defaultCaptureLimit;
        }

        public void setDefaultCaptureLimit(Integer defaultCaptureLimit) {
            this.defaultCaptureLimit = defaultCaptureLimit;
        }

        public List<String> getDomains() {
            return domains;
        }

        public void setDomains(List<String> domains) {
            this.domains = domains;
        }
    }

    /**
     * Deprecated session settings.
     */
    public static class Session {
        private Integer maxSessionSeconds;

        public Integer getMaxSessionSeconds() {
            return maxSessionSeconds;
        }

        public void setMaxSessionSeconds(Integer maxSessionSeconds) {
            this.maxSessionSeconds = maxSessionSeconds;
        }
    }
}
