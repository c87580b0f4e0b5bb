/*
 * Checked error that RtspClient raises when a connect or request fails.
 */
package com.meldavik.stargate.rtsp.client;

public class RtspClientException extends Exception {

	private static final long serialVersionUID = 4206154923418391744L;

	public RtspClientException(String msg) {
		super(msg);
	}
}
