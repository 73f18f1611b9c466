/*
 * Loads app.properties once per instance and copies its entries into public final fields, so all
 * values are fixed after construction. The address fields read a system property first and fall
 * back to the file, and missing keys leave a field null. UrlResolver then fills the version into
 * an address.
 */
package ct.app;

import com.brabevex.common.javafx.logic.exception.CtFxException;

import app.dirs.AppPaths;

import java.io.IOException;
import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.nio.file.Path;
import java.time.Instant;
import java.util.Properties;

/**
 * The program's identity and web addresses, read from the shipped {@code app.properties}. A system
 * property of the same key (e.g. {@code -Dkafkio.versionCheckUrl=...}) overrides an address.
 */
public final class AppInfo {

    /**
     * Taken from the JVM's start time, not from class loading, and shared by all instances.
     */
    public static final Instant startTime = Instant.ofEpochMilli(ManagementFactory.getRuntimeMXBean().getStartTime());

    public final String appName;
    public final String shortName;
    public final String appAuthor;
    /**
     * Parsed by ct.demo.DemoDetector.parse from the kafkio.version entry; UrlResolver reads its
     * getVersion.
     */
    public final ct.demo.DemoDetector version;
    /** Folder of the jar (or classes folder) holding the given class: the memory-stick location. */
    public final Path executableLocation;
    public final String versionCheckUrl;
    public final String issueUrl;
    public final String issuePageUrl;
    public final String helpBaseUrl;
    public final String homepageUrl;
    public final String donateUrl;
    public final String commercialSupport;
    public final String twitter;
    public final String releaseNotes;
    /**
     * Created with the instance; being an inner class, it reads this instance's version.
     */
    public final UrlResolver urlResolver = new UrlResolver();

    public AppInfo(Class<?> clazz) throws CtFxException {
        Properties props = new Properties();
        // Resolved relative to AppInfo's own package, not to clazz; a missing resource yields null
        // instead of an exception, hence the explicit check.
        try (InputStream in = AppInfo.class.getResourceAsStream("app.properties")) {
            if (in == null) {
                throw new CtFxException("app.properties not found");
            }
            props.load(in);
        } catch (IOException e) {
            throw new CtFxException("Could not read app.properties", e);
        }
        appName = props.getProperty("kafkio.name");
        shortName = props.getProperty("kafkio.shortName");
        appAuthor = props.getProperty("kafkio.author");
        version = ct.demo.DemoDetector.parse(props.getProperty("kafkio.version"));
        executableLocation = AppPaths.binaryDir(clazz);
        versionCheckUrl = url(props, "kafkio.versionCheckUrl");
        issueUrl = url(props, "kafkio.issueUrl");
        issuePageUrl = url(props, "kafkio.issuePageUrl");
        helpBaseUrl = url(props, "kafkio.helpBaseUrl");
        homepageUrl = url(props, "kafkio.homepageUrl");
        donateUrl = url(props, "kafkio.donateUrl");
        commercialSupport = url(props, "kafkio.commercialSupportUrl");
        twitter = url(props, "kafkio.twitterUrl");
        releaseNotes = url(props, "kafkio.releaseNotesUrl");
    }

    private static String url(Properties props, String key) {
        // System.getProperty returns the file's value when the system property is unset, so -D is
        // needed only for addresses that should change.
        return System.getProperty(key, props.getProperty(key));
    }

    /** Fills {@code {version}} in an address with the running version. */
    public final class UrlResolver {
        /**
         * Replaces every {version} occurrence, and url must be non-null. Example: with getVersion
         * giving 1.2, notes-{version}.html becomes notes-1.2.html.
         */
        public String resolve(String url) {
            return url.replace("{version}", version.getVersion());
        }
    }
}
