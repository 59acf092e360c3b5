package com.pelberix.CarDVR168.data.beans;

/**
 * A local file: its name (title) and absolute path.
 */
public class FileInfo {

    private String title;
    private String path;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }
}
