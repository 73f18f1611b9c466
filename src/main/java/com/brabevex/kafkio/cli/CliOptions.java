/*
 * Parses the launcher's command-line arguments with Apache Commons CLI and exposes them as simple
 * queries. The constructor parses once and keeps the CommandLine, so every query reads the same
 * result. buildOptions is the single definition of the accepted options, used both for parsing and
 * by the static printHelp, which needs no parsed instance and can therefore run after a parse
 * failure.
 */
package com.brabevex.kafkio.cli;

import java.io.PrintStream;
import java.io.PrintWriter;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

import ct.app.AppInfo;

public final class CliOptions {

	private final CommandLine commandLine;
	private final AppInfo appInfo;

	public CliOptions(AppInfo appInfo, String[] args) throws ParseException {
		Options options = buildOptions();
		// With stopAtNonOption false, an unrecognized option makes parse throw a ParseException
		// instead of being passed through.
		commandLine = new DefaultParser().parse(options, args, false);
		this.appInfo = appInfo;
	}

	public final boolean isHelpRequested() {
		return commandLine.hasOption("help");
	}

	public final boolean isVersionRequested() {
		return commandLine.hasOption("version");
	}

	public final boolean isResetRequested() {
		return commandLine.hasOption("delpr");
	}

	/**
	 * Returns the raw argument of -d/--delpr, either a comma list of keys or "all". It is null
	 * when the option was not given.
	 */
	public final String getResetKeys() {
		return commandLine.getOptionValue("delpr");
	}

	public final boolean isDebugRequested() {
		return commandLine.hasOption("debug");
	}

	/**
	 * A new Options object is built on every call, so parsing and help always describe the same
	 * four options.
	 */
	private static Options buildOptions() {
		Options options = new Options();

		options.addOption(Option.builder("d")
				.longOpt("delpr")
				.desc("Reset preferences: '-d mainFontSize,useProxy' or '-d all'")
				.hasArg()
				.argName("KEY1[,KEY2][,KEYn] | all")
				.build());
		options.addOption("x", "debug", false, "Run in debug log mode");
		options.addOption("h", "help", false, "Display help on command line options");
		options.addOption("v", "version", false, "Display version");

		return options;
	}

	public final void printVersion() {
		System.out.println(String.format("KafkIO %s", appInfo.version));
	}

	public static void printHelp(PrintStream printStream) {
		HelpFormatter formatter = HelpFormatter.builder().get();
		PrintWriter printWriter = new PrintWriter(printStream);
		formatter.printHelp(printWriter, 100,
				"KafkIO [OPTIONS]\n\nOptions:",
				"",
				buildOptions(),
				formatter.getLeftPadding(),
				formatter.getDescPadding(),
				"\nPlease report issues at https://www.app-vendor.example/contact",
				true);
		printWriter.flush();
	}
}
