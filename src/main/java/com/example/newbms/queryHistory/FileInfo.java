/*
 * Holder for one listed file's display text, path, timestamp and selection flag.
 */
package com.example.newbms.queryHistory;

public class FileInfo {
    public String name;
    public String date;
    public String size;
    public String path;
    public long lastModified;
    public boolean select;  // 是否已经选择 
}
