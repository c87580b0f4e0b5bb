/*
 * Names used as keys for channel addresses attached to requests.
 */
package com.meldavik.stargate.rtsp.server;

public enum ServerRequestAttrs
{
    REMOTE_ADDRESS,
    LOCAL_ADDRESS;
}
