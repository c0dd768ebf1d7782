// Stand-in for Minecraft's FileToIdConverter: maps data/<ns>/<dir>/<path>.json files to ids.
package net.minecraft.resources;

public final class FileToIdConverter {
    private final String directory;
    private final String extension;

    private FileToIdConverter(String directory, String extension) {
        this.directory = directory;
        this.extension = extension;
    }

    public static FileToIdConverter json(String directory) {
        return new FileToIdConverter(directory, ".json");
    }

    public String directory() {
        return directory;
    }

    public String extension() {
        return extension;
    }
}
