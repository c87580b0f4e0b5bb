/*
 * Server error carrying RTSP_VERSION_NOT_SUPPORTED, which ServerHandler throws for requests that
 * are not RTSP 1.0. Each constructor fixes that status and can add a message or cause.
 */
package com.meldavik.stargate.rtsp.server;

import io.netty.handler.codec.rtsp.RtspResponseStatuses;

public class VersionNotSupportedException extends RtspServerException
{
    private static final long serialVersionUID = -7066915161054436368L;

    public VersionNotSupportedException()
    {
        super(RtspResponseStatuses.RTSP_VERSION_NOT_SUPPORTED);
    }

    public VersionNotSupportedException(String msg)
    {
        super(RtspResponseStatuses.RTSP_VERSION_NOT_SUPPORTED, msg);
    }

    public VersionNotSupportedException(Throwable cause)
    {
        super(RtspResponseStatuses.RTSP_VERSION_NOT_SUPPORTED, cause);
    }
}
