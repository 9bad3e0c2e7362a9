/*
 * Sends diagnostics to a Sentry client held in one static field. init creates the client once and
 * tags it, setToken and setUrl add more tags, the log methods record breadcrumbs at debug, info
 * and warning level, and reportException sends a wrapped event. Every entry point first checks the
 * package-visible disabled flag. Each one also swallows any Exception or NoClassDefFoundError, so
 * a missing Sentry library or a client that was never set up does not reach the caller.
 */
package com.soltetia.sdk;

import android.content.Context;

import io.sentry.Sentry;
import io.sentry.SentryClient;
import io.sentry.android.AndroidSentryClientFactory;
import io.sentry.event.Breadcrumb;
import io.sentry.event.BreadcrumbBuilder;

public final class ErrorReporter {

    /**
     * Stays null until init succeeds. init only builds a client while this is still null, so
     * repeated calls keep the first client and its tags.
     */
    private static SentryClient sentryClient = null;

    /**
     * Package-visible switch. When true, every method returns at once, before touching the client.
     */
    static boolean disabled = false;
    private static String token = "";
    private static char[] dsnKeyChars = {'Y', 'O', 'U', 'R', '_', 'S', 'E', 'N', 'T', 'R', 'Y', '_', 'K', 'E', 'Y'};
    private static final String dsnKey = new String(dsnKeyChars);
    /**
     * The query parameter turns off Sentry's own uncaught-exception handler, so events come only
     * from explicit reportException calls.
     */
    private static final String dsnUrl = "https://" + dsnKey + "@sentry.io/YOUR_PROJECT_ID?uncaught.handler.enabled=false";


    /**
     * Builds the Android-aware client from the DSN and tags it with the host app's package name
     * and a fixed version string. If this fails the client stays null, and the later log calls
     * fail inside their own catch blocks.
     */
    static void init(Context context) {
        if(disabled) {
            return;
        }
        try {
            if (sentryClient == null) {
                sentryClient = Sentry.init(dsnUrl, new AndroidSentryClientFactory(context));
                sentryClient.addTag("app", context.getPackageName());
                sentryClient.addTag("version", "2.8.1");
            }
        }
        catch (Exception | NoClassDefFoundError ignore) {

        }
    }

    static void setToken(String token) {
        if(disabled) {
            return;
        }
        try {

            sentryClient.addTag("token", token);
            // The static token is stored only after the tag has been added, so a failing addTag
            // leaves the previous value in place.
            ErrorReporter.token = token;
        }
        catch (Exception | NoClassDefFoundError ignore) {

        }
    }

    static void setUrl(String url) {
        if(disabled) {
            return;
        }
        try {
            sentryClient.addTag("url", url);
        }
        catch (Exception | NoClassDefFoundError ignore) {

        }
    }


    public static void logDebug(String dbgMessage) {
        if(disabled) {
            return;
        }
        try {

            Breadcrumb breadcrumb = new BreadcrumbBuilder().setLevel(Breadcrumb.Level.DEBUG).setMessage(dbgMessage).build();
            sentryClient.getContext().recordBreadcrumb(breadcrumb);
        }
        catch (Exception | NoClassDefFoundError ignore) {

        }
    }

    public static void logInfo(String message) {
        if(disabled) {
            return;
        }
        try {

            Breadcrumb breadcrumb = new BreadcrumbBuilder().setLevel(Breadcrumb.Level.INFO).setMessage(message).build();
            sentryClient.getContext().recordBreadcrumb(breadcrumb);
        }
        catch (Exception | NoClassDefFoundError ignore) {

        }
    }

    static void logWarning(String message) {
        if(disabled) {
            return;
        }
        try {
            Breadcrumb breadcrumb = new BreadcrumbBuilder().setLevel(Breadcrumb.Level.WARNING).setMessage(message).build();
            sentryClient.getContext().recordBreadcrumb(breadcrumb);
        }
        catch (Exception | NoClassDefFoundError ignore) {

        }
    }


    /**
     * Unlike the log methods, this one checks for a null client itself before sending.
     */
    public static void reportException(Throwable throwable) {
        if(disabled) {
            return;
        }
        if (sentryClient == null) {
            return;
        }
        try {
            sentryClient.sendException(new ReportedException(throwable));
        }
        catch (Exception | NoClassDefFoundError ignore) {

        }
    }

    static void noOpStart() {

    }

    static void noOpStop() {

    }

    /**
     * Copies the throwable's message and keeps the throwable as its cause, so the sent event
     * carries both.
     */
    private static final class ReportedException extends Exception {
        ReportedException(Throwable cause) {
            super(cause.getMessage(), cause);
        }

    }
}
