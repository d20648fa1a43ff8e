package application;

import java.nio.file.Path;

//    Storage class for archive directory entries
//
//    Parent path, fileName Path

public class ArchiveListEntry {
    /**
     * Both paths are stored as given, with no null check or copy.
     */
    Path parent;
    Path path;
    public ArchiveListEntry(Path parent, Path path) {
        this.parent = parent;
        this.path = path;
    }

}
