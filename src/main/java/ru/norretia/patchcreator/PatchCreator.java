/*
 * Builds a patch directory holding each target-build file whose content differs from the file at
 * the same relative path in the source build. Picocli fills the three path options before call
 * runs. call clears any old output, checks that both builds exist, then walks the target tree
 * through processFile. processFile maps each target path onto the source and output roots with
 * getRelativeBy. Files present only in the source build leave nothing in the patch.
 */
package ru.norretia.patchcreator;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.Callable;

import org.apache.commons.io.FileUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import picocli.CommandLine;
import picocli.CommandLine.Command;
import picocli.CommandLine.Option;

@Command(name = "patchcreator",
         mixinStandardHelpOptions = true,
         version = "patchcreator 1.0",
         description = "Creates a patch between original build and new build",
         sortOptions = false)
public class PatchCreator implements Callable<Void> {
    private static final Logger LOGGER = LogManager.getLogger();

    @Option(names = { "-s", "--source" },
            required = true,
            paramLabel = "FILE",
            description = "Source build path",
            order = 1)
    private File srcBuild;

    @Option(names = { "-t", "--target" },
            required = true,
            paramLabel = "FILE",
            description = "Target build path",
            order = 2)
    private File targetBuild;

    @Option(names = { "-o", "--output" },
            required = true,
            paramLabel = "FILE",
            description = "Output patch path",
            order = 3)
    private File outputPatch;

    public static void main(String[] args) {
        CommandLine.call(new PatchCreator(), args);
    }

    @Override
    public Void call() {
        try {
            // Removing the old output first keeps stale files from an earlier run out of the new
            // patch.
            if (outputPatch.exists()) {
                LOGGER.debug("Clean output...");
                FileUtils.forceDelete(outputPatch);
            }

            if (!srcBuild.exists()) {
                throw new FileNotFoundException(String.format("File %s not found", srcBuild.getPath()));
            }
            if (!targetBuild.exists()) {
                throw new FileNotFoundException(String.format("File %s not found", targetBuild.getPath()));
            }

            // The walk starts at the target root itself, whose relative path is empty, so it maps
            // onto outputPatch.
            processFile(targetBuild);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

        return null;
    }

    private void processFile(File targetFile) {
        File outFile = getRelativeBy(outputPatch, targetFile);

        if (targetFile.isDirectory()) {
            File[] subTargetFiles = targetFile.listFiles();
            if (subTargetFiles != null) {
                // listFiles returns null when the directory cannot be read, and such a directory
                // is skipped silently.
                Arrays.stream(subTargetFiles)
                        .forEach(this::processFile);
            }
        } else {
            File srcFile = getRelativeBy(srcBuild, targetFile);
            try {
                // For example, target /b/new/lib/a.jar with targetBuild /b/new and srcBuild /b/old
                // is compared with /b/old/lib/a.jar. A missing source file counts as different, so
                // new files are copied too.
                if (!FileUtils.contentEquals(srcFile, targetFile)) {
                    LOGGER.debug("Copy file: {}", targetFile);
                    FileUtils.copyFile(targetFile, outFile);
                }
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
    }

    private File getRelativeBy(File base, File targetFile) {
        String targetPath = targetFile.getPath();
        // The prefix is always the target build root, whatever base is passed.
        String buildPath = targetBuild.getPath();
        // Strip only the leading target build path, not every occurrence of it
        String relativePath = targetPath.startsWith(buildPath)
                ? targetPath.substring(buildPath.length())
                : targetPath.replace(buildPath, "");

        // An empty relative path yields a File equal to the base.
        return new File(base, relativePath);
    }
}
