/*
 * One recording's row, stored and read through LitePal because the class extends LitePalSupport;
 * the values are set once through the constructor and only read after that, since there are no
 * setters.
 */
package com.pridenor.minimalist.scanning.entity;

import org.litepal.crud.LitePalSupport;

/**
 * A saved recording: its file, name, date as yyyy-MM-dd HH:mm:ss and duration in ms.
 */
public class AudioModel extends LitePalSupport {
    private long id;
    private String path;
    private String name;
    private String date;
    private long time;

    public AudioModel() {
    }

    /**
     * Sets every field except id, which this class never assigns.
     */
    public AudioModel(String path, String name, String date, long time) {
        this.path = path;
        this.name = name;
        this.date = date;
        this.time = time;
    }

    public long getId() {
        return id;
    }

    public String getPath() {
        return path;
    }

    public String getName() {
        return name;
    }

    public String getDate() {
        return date;
    }

    public long getTime() {
        return time;
    }
}
