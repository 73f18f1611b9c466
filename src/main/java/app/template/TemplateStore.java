/*
 * Keeps named message templates as up to three UTF-8 text files in one user data directory, one
 * each for key, value and headers. Every public method first calls ensureTemplateDirectory, so
 * even listing or checking creates the directory. save writes the non-empty parts and deletes the
 * files of empty ones. load reads whichever files exist and turns the headers file into an ordered
 * map. listTemplates derives names from file names, so a template counts as present as soon as any
 * one of its files does.
 */
package app.template;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.extern.slf4j.Slf4j;

import app.dirs.AppPaths;

/**
 * Manages the storage and retrieval of message templates.
 * 
 * <p>Each template consists of three components:
 * <ul>
 *   <li>Key template - Template for generating message keys</li>
 *   <li>Value template - Template for message values</li>
 *   <li>Headers template - Template for message headers (key=value format)</li>
 * </ul>
 * 
 * <p>Templates are stored as separate .txt files in the "message_templates"
 * user data directory:
 * <ul>
 *   <li>key.{name}.txt - Key template</li>
 *   <li>value.{name}.txt - Value template</li>
 *   <li>headers.{name}.txt - Headers template</li>
 * </ul>
 * 
 * <p>This class uses:
 * <ul>
 *   <li>{@link AppPaths} to locate the user data directory</li>
 *   <li>NIO.2 for file operations</li>
 *   <li>Streams API for filtering and mapping</li>
 * </ul>
 * 
 * @see Template
 * @see AppPaths
 */
@Slf4j
public class TemplateStore {
	
	/** AppPaths instance for locating user data directory */
	private final AppPaths storage;
	
	/**
	 * Creates a new TemplateStore with the specified AppPaths instance.
	 * 
	 * @param storage AppPaths instance for locating user data directory
	 */
	public TemplateStore(AppPaths storage) {
		this.storage = storage;
	}
	
	/**
	 * The directory is looked up through AppPaths on every call rather than cached, and is created
	 * with any missing parents before it is returned.
	 */
	private Path ensureTemplateDirectory() throws IOException {
		final Path templateDir = storage.userDataDir("message_templates");
		
		if (!Files.exists(templateDir)) {
			Files.createDirectories(templateDir);
		}
		
		return templateDir;
	}
	
	/**
	 * Lists all available template names.
	 * 
	 * <p>Scans the template directory for files matching the pattern
	 * {key|value|headers}.{name}.txt and extracts unique template names.
	 * 
	 * @return Sorted list of template names, or empty list if none found or error
	 */
	public final List<String> listTemplates() {
		try {
			final Path templateDir = ensureTemplateDirectory();
			
			if (!Files.exists(templateDir)) {
				return Collections.emptyList();
			}
			
			// try-with-resources closes the directory stream that Files.list holds open.
			try (Stream<Path> stream = Files.list(templateDir)) {
				// For key.orders.txt, value.orders.txt and headers.misc.txt this yields orders
				// twice and misc once, and distinct plus sorted return [misc, orders]. Files
				// without one of the three prefixes map to null and are dropped.
				return stream
						.map(Path::getFileName)
						.map(Path::toString)
						.filter(name -> name.endsWith(".txt"))
						.map(this::extractName)
						.filter(Objects::nonNull)
						.distinct()
						.sorted()
						.collect(Collectors.toList());
			}
		} catch (IOException e) {
			log.error("Error listing templates", e);
			return Collections.emptyList();
		}
	}
	
	/**
	 * Extracts template name from file name.
	 * 
	 * <p>Parses file names in the format: {prefix}.{name}.txt
	 * where prefix is one of: key, value, headers
	 * 
	 * @param fileName File name to parse
	 * @return Extracted template name, or null if file name doesn't match pattern
	 */
	private String extractName(String fileName) {
		// Extract name from one of the three prefixed files
		for (final String prefix : List.of("key.", "value.", "headers.")) {
			// The name is everything between the prefix and the final .txt, so headers.a.b.txt
			// gives a.b.
			if (fileName.startsWith(prefix) && fileName.endsWith(".txt")) {
				return fileName.substring(prefix.length(), fileName.length() - 4);
			}
		}
		
		return null;
	}
	
	/**
	 * Checks if a template exists.
	 * 
	 * <p>A template is considered to exist if any of its component files exist.
	 * 
	 * @param name Template name to check
	 * @return true if template exists, false otherwise
	 */
	public final boolean exists(String name) {
		try {
			final Path templateDir = ensureTemplateDirectory();
			
			// Checks key, then value, then headers, and stops at the first file found.
			return Files.exists(templateDir.resolve("key." + name + ".txt")) ||
				   Files.exists(templateDir.resolve("value." + name + ".txt")) ||
				   Files.exists(templateDir.resolve("headers." + name + ".txt"));
		} catch (IOException e) {
			log.error("Error checking template existence", e);
			return false;
		}
	}
	
	/**
	 * Loads a template from storage.
	 * 
	 * <p>Reads all three component files and constructs a Template object.
	 * Missing key or value files yield null components; missing headers yield an empty map.
	 * 
	 * @param name Template name to load
	 * @return Loaded template with all available components
	 * @throws IOException if template files cannot be read
	 */
	public final Template load(String name) throws IOException {
		final Path templateDir = ensureTemplateDirectory();
		
		// Each part is read on its own, and a missing file gives null, so a template saved with
		// only a value loads with a null key.
		final String key = readFile(templateDir.resolve("key." + name + ".txt"));
		final String value = readFile(templateDir.resolve("value." + name + ".txt"));
		final String headersString = readFile(templateDir.resolve("headers." + name + ".txt"));
		
		// Parse headers from key=value lines
		final Map<String, String> headers;
		
		if (headersString != null && !headersString.isBlank()) {
			final Map<String, String> parsedHeaders = new LinkedHashMap<>();
			
			// \R matches any line break, so lines written with \n or \r\n split the same way.
			for (final String line : headersString.split("\\R")) {
				if (!line.isBlank()) {
					final int equalsIndex = line.indexOf('=');
					
					// Only the first '=' splits a line, so a=b=c gives key a and value b=c. A line
					// with no '=', or one starting with '=' such as =x, becomes a key whose value
					// is empty.
					if (equalsIndex > 0) {
						final String headerKey = line.substring(0, equalsIndex);
						final String headerValue = line.substring(equalsIndex + 1);
						// A repeated header key keeps the last value but stays at the position of
						// its first line, as LinkedHashMap put does.
						parsedHeaders.put(headerKey, headerValue);
					} else {
						// Handle malformed lines
						parsedHeaders.put(line, "");
					}
				}
			}
			
			headers = parsedHeaders;
		} else {
			// A missing or blank headers file gives an empty map rather than null.
			headers = new LinkedHashMap<>();
		}
		
		return new Template(name, key, value, headers);
	}
	
	/**
	 * Saves a template to storage.
	 * 
	 * <p>Writes the template components to separate files. Empty or null components
	 * result in deletion of the corresponding file, if it exists.
	 * 
	 * <p>Headers are saved in "key=value" format, one per line.
	 * 
	 * @param name Template name to save
	 * @param key Key template string (can be null or empty)
	 * @param value Value template string (can be null or empty)
	 * @param headers Headers template map (can be null or empty)
	 * @throws IOException if template files cannot be written
	 */
	public final void save(String name, String key, String value, Map<String, String> headers) throws IOException {
		final Path templateDir = ensureTemplateDirectory();
		
		// Save key template
		final Path keyFile = templateDir.resolve("key." + name + ".txt");
		
		// An empty string is treated like null, so saving "" and loading it again gives null, not
		// "".
		if (key != null && !key.isEmpty()) {
			Files.writeString(keyFile, key, StandardCharsets.UTF_8);
		} else {
			Files.deleteIfExists(keyFile);
		}
		
		// Save value template
		final Path valueFile = templateDir.resolve("value." + name + ".txt");
		
		if (value != null && !value.isEmpty()) {
			Files.writeString(valueFile, value, StandardCharsets.UTF_8);
		} else {
			Files.deleteIfExists(valueFile);
		}
		
		// Save headers template
		final Path headersFile = templateDir.resolve("headers." + name + ".txt");
		
		if (headers != null && !headers.isEmpty()) {
			// Entries are written in the map's iteration order. A null value is written as "k=",
			// which load reads back as an empty string.
			final String headersString = headers.entrySet().stream()
					.map(e -> e.getKey() + "=" + (e.getValue() != null ? e.getValue() : ""))
					.collect(Collectors.joining(System.lineSeparator()));
			
			// Files.writeString with default options creates or truncates the file, so a shorter
			// template fully replaces an older one.
			Files.writeString(headersFile, headersString, StandardCharsets.UTF_8);
		} else {
			Files.deleteIfExists(headersFile);
		}
		
		log.info("Saved template: {}", name);
	}
	
	/**
	 * Deletes a template from storage.
	 * 
	 * <p>Removes all component files for the specified template.
	 * If a component file doesn't exist, it is silently ignored.
	 * 
	 * @param name Template name to delete
	 * @throws IOException if template files cannot be deleted
	 */
	public final void delete(String name) throws IOException {
		final Path templateDir = ensureTemplateDirectory();
		
		// deleteIfExists returns quietly for a missing file, so deleting a partial or unknown
		// template does not fail.
		Files.deleteIfExists(templateDir.resolve("key." + name + ".txt"));
		Files.deleteIfExists(templateDir.resolve("value." + name + ".txt"));
		Files.deleteIfExists(templateDir.resolve("headers." + name + ".txt"));
		
		log.info("Deleted template: {}", name);
	}
	
	/**
	 * Reads a file and returns its contents as a string.
	 * 
	 * @param file Path to file to read
	 * @return File contents, or null if file doesn't exist
	 * @throws IOException if file cannot be read
	 */
	private static String readFile(Path file) throws IOException {
		// Returning null here lets load tell an absent file apart from an empty one, which reads
		// as "".
		if (Files.exists(file)) {
			return Files.readString(file, StandardCharsets.UTF_8);
		}
		
		return null;
	}
}
