/*
 * Starts the desktop application. Arguments flow through three stages: "-Dkey=value" entries
 * become system properties, the rest go to CliOptions, and version or help requests exit early.
 * Next it sets up logging, which must happen before the first LOG call because LOG stays null
 * until initLogger runs. It then optionally loads native compression libraries and applies
 * Kerberos, proxy and cache settings from the injected ConfigurationModel. Finally it runs any
 * preference reset and launches the JavaFX GUI with the filtered arguments. Any exception during
 * that last phase is logged and ends the process with status 1.
 */
package com.brabevex.kafkio.cli;

import com.airhacks.afterburner.injection.Injector;
import com.brabevex.common.javafx.logic.exception.CtFxException;
import com.brabevex.common.util.DurationFormatter;
import com.brabevex.kafkio.gui.KafkIoGUI;
import com.brabevex.kafkio.gui.LegacyServiceHolder;
import com.brabevex.kafkio.gui.PreloaderGui;
import com.github.javakeyring.BackendNotSupportedException;

import ct.app.AppInfo;
import ct.app.DemoDetector;
import ct.cache.CacheConfig;
import ct.platform.HostnameLogger;
import app.dirs.AppPaths;
import ct.net.LoggingConfig;
import ct.net.ProxyAuthenticator;
import ct.net.ProxyInstaller;
import ct.security.KrbConfigurator;
import app.settings.ConfigurationModel;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.bridge.SLF4JBridgeHandler;
import org.tinylog.configuration.Configuration;

public class Launcher {

	private static Logger LOG;
	private static boolean debugMode;

	public static void main(String[] argv) throws BackendNotSupportedException, CtFxException {

		// Replaces java.util.logging's root handlers so JUL records are routed into SLF4J instead
		// of being printed twice.
		SLF4JBridgeHandler.removeHandlersForRootLogger();
		SLF4JBridgeHandler.install();

		AppInfo appInfo = new AppInfo(Launcher.class);

		String[] args;
		{
			// Parse -D system property arguments and filter them out from normal args
			List<String> filteredArgs = new java.util.ArrayList<>();
			// "-Dfoo=bar" sets foo to "bar". "-D=x" (eq is 2) and "-Dfoo" (eq is -1) are rejected
			// with a message and not forwarded.
			for (String arg : argv) {
				if (arg.startsWith("-D")) {
					int eq = arg.indexOf('=');
					if (eq > 2) {
						String key = arg.substring(2, eq);
						String value = arg.substring(eq + 1);
						System.setProperty(key, value);
					} else {
						System.err.println("Invalid system property argument: " + arg);
					}
				} else {
					filteredArgs.add(arg);
				}
			}
			// The filtered array is used both for CLI parsing and later for KafkIoGUI.launch, so
			// "-D" entries never reach either.
			args = filteredArgs.toArray(new String[0]);
		}

		CliOptions cliOptions;
		try {
			cliOptions = new CliOptions(appInfo, args);
		} catch (org.apache.commons.cli.ParseException e) {
			System.err.println(e.getMessage());
			CliOptions.printHelp(System.err);
			// Exit status 2 marks a command-line error. The return is unreachable at run time.
			System.exit(2);
			return; // for the compiler
		}

		if (cliOptions.isVersionRequested()) {
			cliOptions.printVersion();
		}
		if (cliOptions.isHelpRequested()) {
			CliOptions.printHelp(System.out);
		}
		// When both flags are given, the version and the help are both printed before exiting with
		// status 0.
		if (cliOptions.isVersionRequested() || cliOptions.isHelpRequested()) {
			System.exit(0);
		}

		debugMode = cliOptions.isDebugRequested();

		HostnameLogger.configure(appInfo);

		Path logDirectory = AppPaths.logDir(appInfo);

		// Each branch below calls initLogger before any LOG use, so LOG is set by the time startup
		// timing is logged.
		boolean logDirectoryCreated = true;
		try {
			Files.createDirectories(logDirectory);
		} catch (IOException e) {
			initLogger();
			LOG.error("Could not create log directory {}", logDirectory, e);
			// skip tinylog configuration to continue with defaults
			logDirectoryCreated = false;
		}

		if (logDirectoryCreated) {
			final Map<String, String> loggingConfig = new HashMap<>();
			loggingConfig.put("writer", "gui");
			loggingConfig.put("writerConsole", "console");
			loggingConfig.put("writerFile.format",
					"{date:yyyy-MM-dd HH:mm:ss.SSS} [{uptime}] [{thread}] [{level}] {class}.{method}() - {message}");
			loggingConfig.put("writerConsole.format",
					"{date:yyyy-MM-dd HH:mm:ss.SSS} [{uptime}] [{thread}] [{level}] {class}.{method}() - {message}");
			loggingConfig.put("writerFile", "rolling file");
			// Debug mode only changes the log level; the writers and formats are the same in both
			// modes.
			loggingConfig.put("level", debugMode ? "debug" : "info");
			loggingConfig.put("writerFile.file",
					logDirectory + File.separator + appInfo.shortName + "_{date:yyyy-MM-dd}_{count}.log");
			// A new log file starts on each launch, at 20MB, and daily. Twenty old files are kept.
			loggingConfig.put("writerFile.policies", "startup, size:20MB, daily");
			loggingConfig.put("writerFile.backups", "20");
			loggingConfig.put("exception", "strip: jdk.internal");
			loggingConfig.put("writerFile.charset", "UTF-8");

			// A frozen tinylog configuration can no longer be changed, so the map is discarded and
			// only a warning is logged.
			if (Configuration.isFrozen()) {
				initLogger();
				LOG.warn("tinylog was ALREADY initialized, logging configuration will not be applied");
			} else {
				loggingConfig.forEach(Configuration::set);
				initLogger();
			}
		}

		// log JVM startup time
		long afterMain = System.currentTimeMillis();
		long startTime = java.lang.management.ManagementFactory.getRuntimeMXBean().getStartTime();
		LOG.info("JVM startup time: {}", DurationFormatter.format(afterMain - startTime));
		HostnameLogger.logHostname();

		// load the LZ4 and zstd native libraries with os.arch temporarily set to x86_64
		if (HostnameLogger.needsNativeArchFix) {
			String originalArch = System.getProperty("os.arch");
			if ("amd64".equals(originalArch)) {
				try {
					System.setProperty("os.arch", "x86_64");
					net.jpountz.util.Native.load();
					com.github.luben.zstd.util.Native.load();
				} catch (Throwable e) {
					LOG.error("Couldn't load native libraries", e);
				} finally {
					System.setProperty("os.arch", originalArch);
				}
			}
		}

		try {
			// The factory is created only for its construction, before the Injector instantiates
			// the configuration model.
			@SuppressWarnings("unused")
			var depFac = new com.brabevex.kafkio.gui.AppDependencyFactory();
			var preferences = Injector.instantiateModelOrService(ConfigurationModel.class);

			// force initialization of the Java Preferences API
			java.util.prefs.Preferences.userRoot().node("/com/brabevex/kafkio");

			// Set Kerberos system properties if configured
			var credentials = preferences.getCredentials();
			// Each property is set only when its value is non-blank. Only krb5.conf falls back to
			// the KRB5_CONFIG environment variable.
			String keystorePath = credentials.getUsername();
			if (keystorePath != null && !keystorePath.isBlank()) {
				System.setProperty("java.security.krb5.conf", keystorePath);
				LOG.info("Set java.security.krb5.conf={}", keystorePath);
			} else {
				String krb5Conf = System.getenv("KRB5_CONFIG");
				if (krb5Conf != null && !krb5Conf.isBlank()) {
					System.setProperty("java.security.krb5.conf", krb5Conf);
					LOG.info("Set java.security.krb5.conf={} (from KRB5_CONFIG env var)", krb5Conf);
				}
			}
			String truststorePassword = credentials.getPassword();
			if (truststorePassword != null && !truststorePassword.isBlank()) {
				System.setProperty("java.security.krb5.realm", truststorePassword);
				LOG.info("Set java.security.krb5.realm={}", truststorePassword);
			}
			String kdc = credentials.getRealm();
			if (kdc != null && !kdc.isBlank()) {
				System.setProperty("java.security.krb5.kdc", kdc);
				LOG.info("Set java.security.krb5.kdc={}", kdc);
			}

			final LoggingConfig loggingConfig = preferences.getLoggingConfig();
			ProxyInstaller.install(loggingConfig);

			// The default Authenticator is installed only when the proxy, proxy authentication and
			// stored credentials are all present.
			if (loggingConfig.isProxyEnabled() && loggingConfig.isProxyAuthEnabled() && loggingConfig.hasCredentials()) {
				java.net.Authenticator.setDefault(new ProxyAuthenticator());
			}
			CacheConfig cacheConfig = preferences.getCacheConfig();
			KrbConfigurator.configure(java.nio.file.Path.of(cacheConfig.getDirectory()), cacheConfig.getLimit());

			// The reset runs after preferences are loaded and applied for this launch, but before
			// the GUI starts.
			if (cliOptions.isResetRequested()) {
				new PreferenceReset(cliOptions, preferences);
			}

			KafkIoGUI.setFileMonitor(LegacyServiceHolder.getFileMonitor());

			// The preloader system property must be set before launch for JavaFX to pick it up;
			// demo runs start without it.
			if (!DemoDetector.isDemo()) {
				System.setProperty("javafx.preloader", PreloaderGui.class.getName());
			}
			KafkIoGUI.launch(KafkIoGUI.class, args);
		} catch (Exception e) {
			LOG.error("Unexpected exception", e);
			System.exit(1);
		}
	}

	/**
	 * Called lazily so no logger is created before tinylog has been configured.
	 */
	private static void initLogger() {
		LOG = LoggerFactory.getLogger(Launcher.class);
	}
}
