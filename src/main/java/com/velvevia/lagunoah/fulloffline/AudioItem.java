/*
 * Plain fields for one track, filled and read elsewhere, with no checks.
 */
package com.velvevia.lagunoah.fulloffline;

/**
 * One track of a playlist.
 */
public class AudioItem
{
    public String title;
    public String fileName;
    public String description;
    public String trackType;
}
