/*
 * A plain holder of artist, album and year, handed whole to a TrackDetailsListener.
 */
package com.velvevia.lagunoah.fulloffline;

final class TrackDetails
{
    String artist;
    String album;
    String year;
}
