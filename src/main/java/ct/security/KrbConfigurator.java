/*
 * Creates the given folder if needed. When the regular files under it, subfolders included, exceed
 * limitMb megabytes, it deletes the oldest by modification time until the total fits.
 */
package ct.security;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import lombok.extern.slf4j.Slf4j;

/**
 * Sets up the cache folder at start: creates it and trims it to its size limit (in MB), deleting
 * the oldest files first.
 */
@Slf4j
public final class KrbConfigurator {

    private KrbConfigurator() {
    }

    public static void configure(Path folder, int limitMb) {
        try {
            Files.createDirectories(folder);
            List<File> files;
            try (Stream<Path> walk = Files.walk(folder)) {
                files = walk.filter(Files::isRegularFile).map(Path::toFile)
                        .sorted(Comparator.comparingLong(File::lastModified)).toList();
            }
            long size = files.stream().mapToLong(File::length).sum();
            // For example, 100 gives 104857600 bytes; the long literal keeps the product from
            // overflowing int, and a limit of 0 deletes every file.
            long limit = limitMb * 1024L * 1024L;
            for (int i = 0; size > limit && i < files.size(); i++) {
                size -= files.get(i).length();
                Files.delete(files.get(i).toPath());
            }
        } catch (IOException e) {
            // Any IO failure, including one while deleting a file, stops the trimming and is only
            // logged.
            log.warn("Could not set up the cache folder {}", folder, e);
        }
    }
}
