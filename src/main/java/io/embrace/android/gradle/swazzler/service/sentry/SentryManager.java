/*
 * Reports exceptions, tags and leveled messages to Sentry once a DSN has been read from the config
 * store, and otherwise turns each reporting call into a no-op. One shared instance is built on the
 * first getInstance call. The enabled flag is fixed at that point and guards every public method.
 * A missing or blank DSN keeps Sentry uninitialised.
 */
package io.embrace.android.gradle.swazzler.service.sentry;

import io.embrace.android.gradle.swazzler.Context;
import io.embrace.android.gradle.swazzler.Logger;
import io.embrace.android.gradle.swazzler.config.ConfigStoreException;
import io.sentry.Sentry;
import io.sentry.SentryEvent;
import io.sentry.SentryLevel;
import io.sentry.protocol.Message;

import org.apache.commons.lang3.StringUtils;

/**
 * Reports plugin errors and events to Sentry, with the DSN from the config store; an empty DSN
 * turns reporting off.
 */
public final class SentryManager {

    private static final Logger logger = Logger.newLogger(SentryManager.class);

    private static SentryManager instance;

    private final boolean enabled;

    private SentryManager(Context context) {
        // Stays null when the key is absent, so the blank check below turns reporting off.
        String dsn = null;
        try {
            dsn = (String) context.getConfigStore().get("sentry", "dsn");
        } catch (ConfigStoreException e) {
            logger.debug("No Sentry DSN configured.");
        }
        // StringUtils.isBlank treats null, empty and whitespace-only strings alike, so any of them
        // disables reporting.
        enabled = !StringUtils.isBlank(dsn);
        if (enabled) {
            // The lambda needs an effectively final copy because dsn is reassigned inside the try
            // block.
            final String sentryDsn = dsn;
            Sentry.init(options -> options.setDsn(sentryDsn));
        }
    }

    /**
     * Later calls return the first instance and ignore their context, so the DSN read on the first
     * call stays in force.
     */
    public static synchronized SentryManager getInstance(Context context) {
        if (instance == null) {
            instance = new SentryManager(context);
        }
        return instance;
    }

    public void sendException(Throwable throwable) {
        if (enabled) {
            Sentry.captureException(throwable);
        }
    }

    public void addTag(String key, String value) {
        if (enabled) {
            Sentry.setTag(key, value);
        }
    }

    /**
     * The three identifiers become tags on this one event only, unlike addTag, which sets a tag
     * for every later event.
     */
    public void sendEvent(SentryLevel level, String message, String appId, String version, String variant) {
        if (!enabled) {
            return;
        }
        SentryEvent event = new SentryEvent();
        Message sentryMessage = new Message();
        sentryMessage.setMessage(message);
        event.setMessage(sentryMessage);
        event.setLevel(level);
        event.setTag("app-id", appId);
        event.setTag("version", version);
        event.setTag("variant", variant);
        Sentry.captureEvent(event);
    }
}
