/*
 * Contract for a remote relay service: addRelay returns a token, and refresh and removeGroup take
 * one.
 */
package com.meldavik.stargate.relay.client;

import java.io.Closeable;

public interface IRelayClient extends Closeable
{
	public String addRelay(MessageTypes.RelayConfiguation configuration);
	public void refresh(String token);
	public void removeGroup(String token);
	public void reinit();
}
