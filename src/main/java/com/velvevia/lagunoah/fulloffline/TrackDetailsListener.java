/*
 * A single callback that receives one TrackDetails object.
 */
package com.velvevia.lagunoah.fulloffline;

interface TrackDetailsListener
{
    void onTrackDetails(TrackDetails details);
}
