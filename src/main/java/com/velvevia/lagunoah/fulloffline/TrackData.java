/*
 * A plain holder that TrackDataLoader fills with trimmed text, which may be empty.
 */
package com.velvevia.lagunoah.fulloffline;

/**
 * The fields of a file's ID3v1 tag that the player shows.
 */
final class TrackData
{
    String artist;
    String album;
    String year;
}
