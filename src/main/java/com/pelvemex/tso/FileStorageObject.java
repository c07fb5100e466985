/*
 * Extends StorageObject with the path, container, directory flag, existence flag and size of a
 * file or directory. Its with methods return FileStorageObject, so a builder chain must set the
 * file fields before calling the inherited ones, which return plain StorageObject. The fields are
 * primitives, so a missing size reads as 0 and a missing flag as false.
 */
package com.pelvemex.tso;

/**
 * A storage object backed by a file or directory.
 *
 */
public class FileStorageObject extends StorageObject {
    private String path;
    private String relativePath;
    private String containerPath;
    private boolean isDirectory;
    private boolean existsInFs;
    private long sizeInBytes;

    public String getPath() {
        return path;
    }

    public String getRelativePath() {
        return relativePath;
    }

    public String getContainerPath() {
        return containerPath;
    }

    public boolean isDirectory() {
        return isDirectory;
    }

    public boolean isExistsInFs() {
        return existsInFs;
    }

    /**
     * 0 when never set; for a directory the test shows that any size given is dropped in storage
     * and reads back as 0.
     */
    public long getSizeInBytes() {
        return sizeInBytes;
    }

    public FileStorageObject withPath(String path) {
        this.path = path;
        return this;
    }

    public FileStorageObject withRelativePath(String relativePath) {
        this.relativePath = relativePath;
        return this;
    }

    public FileStorageObject withContainerPath(String containerPath) {
        this.containerPath = containerPath;
        return this;
    }

    public FileStorageObject withExistsInFs(boolean existsInFs) {
        this.existsInFs = existsInFs;
        return this;
    }

    public FileStorageObject withIsDirectory(boolean isDirectory) {
        this.isDirectory = isDirectory;
        return this;
    }

    public FileStorageObject withSize(long sizeInBytes) {
        this.sizeInBytes = sizeInBytes;
        return this;
    }

    @Override
    public boolean isPhysicalStorageObject() {
        return true;
    }
}
