package com.meldavik.stargate.rtsp.controller;

import com.google.common.base.Joiner;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Splitter;
import com.google.common.collect.Sets;
import com.meldavik.stargate.rtsp.RtspRequest;
import com.meldavik.stargate.rtsp.RtspResponse;
import com.meldavik.stargate.util.Pair;

import io.netty.handler.codec.rtsp.RtspMethods;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.sourceforge.obriza.Connection;
import net.sourceforge.obriza.Information;
import net.sourceforge.obriza.Key;
import net.sourceforge.obriza.Media;
import net.sourceforge.obriza.MediaDescription;
import net.sourceforge.obriza.Origin;
import net.sourceforge.obriza.SDPException;
import net.sourceforge.obriza.SessionDescription;
import net.sourceforge.obriza.SessionName;
import net.sourceforge.obriza.TimeDescription;
import net.sourceforge.obriza.TimeZone;
import net.sourceforge.obriza.Uri;
import net.sourceforge.obriza.Version;

/**
 * Rewrites the URI and headers of RTSP requests and responses that pass
 * through the proxy.
 */
public class Transform {

	/**
	 * Processes the general request. Sets the URI for <code>req</code> to the
	 * correct RTSP URI using <code>rtspUri</code>.
	 * 
	 * @param rtspUri
	 *            - URI of RTSP server provided to proxy when handling request.
	 * @param req
	 *            - Request object
	 * @throws UnknownHostException
	 *             - URI is wrong
	 */
	public static void generalRequest(String rtspUri, RtspRequest req) throws Exception {
		Preconditions.checkNotNull(rtspUri);
		Preconditions.checkArgument(!rtspUri.isEmpty());
		Preconditions.checkNotNull(req);

		URI uri = URI.create(rtspUri);
		if (uri.getPath() == null || uri.getPath().isEmpty()) {
			throw new IllegalArgumentException("Unable to get path from rtsp uri");
		}

		int endAuthorityIndex = uri.getPath().indexOf("/", 1);
		String deviceAuthority = uri.getPath().substring(1, endAuthorityIndex);
		String devicePath = uri.getPath().substring(endAuthorityIndex);

		/*
		 * Force the URI scheme to be RTSP.
		 * Discard the query, fragment, and user info from the original URI.
		 */
		URI deviceURI = new URI("rtsp", deviceAuthority, devicePath, null, null);

		// Force port to be valid
		if (deviceURI.getPort() == -1) {
			InetAddress.getByName(deviceAuthority); // Throws UnknownHostException
		} else {
			new InetSocketAddress(deviceURI.getHost(), deviceURI.getPort()); // Throws IllegalArgumentException
		}
		req.setUri(deviceURI);
	}

	/**
	 * Processes the SETUP request. Rewrites the Transport header of the
	 * request to ask for multicast, keeping the remaining parameters.
	 * 
	 * @param req
	 *            Request object
	 */
	public static void setupRequest(RtspRequest req) {
		Preconditions.checkNotNull(req);

		// Build out the base transport string
		String params = "RTP/AVP";
		params = addTransportValue(params, "multicast");
		for (String token : req.headers().get("Transport").split(";")) {
			switch (token) {
			case "RTP/AVP":
			case "unicast":
			case "multicast":
				break; // No-op
			default:
				params = addTransportValue(params, token);
			}
		}
		req.headers().set("Transport", params);
	}

	/**
	 * Processes the SETUP response. Rewrites the Transport and Session headers
	 * of the response for the client.
	 * 
	 * @param res
	 *            Response object
	 * @param clientPorts
	 *            Client port pair
	 * @param clientSessionId
	 *            Session ID to give the client
	 */
	public static void setupResponse(RtspResponse res, Pair<Integer, Integer> clientPorts, String clientSessionId) {
		Preconditions.checkNotNull(res);
		Preconditions.checkNotNull(clientPorts);
		verifyPorts(clientPorts);
		Preconditions.checkNotNull(clientSessionId);
		Preconditions.checkArgument(!clientSessionId.isEmpty());

		if (res.headers().contains("Transport")) {
			String values = res.headers().get("Transport");
			values = values.replaceFirst("multicast", "unicast"); // Switch to unicast
			values = values.replaceFirst(";\\s*port\\s*=\\s*", String.format(";%s=", "server_port")); // Rename 'port' to 'server_port'
			values = values.replaceAll(";\\s*source\\s*=\\s*[\\d\\.]+", ""); // Remove source
			values = values.replaceAll(";\\s*destination\\s*=\\s*[\\d\\.]+", ""); // Remove destination

			// Set the port from the client
			res.headers().set("Transport", String.format("%s;%s=%d-%d", values, "client_port", clientPorts.getFirst(), clientPorts.getSecond()));
		}

		// Overwrite session ID
		if (res.headers().contains("Session")) {
			String sessionValue = res.headers().get("Session");
			res.headers().set("Session", sessionValue.replaceFirst("[^;\\s]+", clientSessionId));
		}
	}

	/**
	 * Processes the OPTIONS response. The Public header is modified to show
	 * that GET_PARAMETER is supported.
	 * 
	 * @param res
	 *            Response object
	 */
	public static void optionsResponse(RtspResponse res) {
		Preconditions.checkNotNull(res);

		// Add GET_PARAMETER to the Public header
		Optional<String> publicHeader = res.getPublic();
		if (publicHeader.isPresent()) {
			Set<String> methods = Sets.newLinkedHashSet(Splitter.onPattern(",\\s*").split(publicHeader.get()));
			methods.add(RtspMethods.GET_PARAMETER.name());
			res.setPublic(Joiner.on(", ").join(methods));
		}
	}

	/**
	 * Processes the DESCRIBE response. Points Content-Base at the proxy and
	 * rewrites the SDP connection data and media ports for unicast.
	 * 
	 * @param proxyUri
	 *            - URI of RTSP proxy
	 * @param res
	 *            - Response object
	 */
	public static void describeResponse(String proxyUri, RtspResponse res) throws Exception {
		Preconditions.checkNotNull(proxyUri);
		Preconditions.checkArgument(!proxyUri.isEmpty());
		Preconditions.checkNotNull(res, "Response is null");

		res.headers().set("Content-Base", proxyUri);

		SessionDescription sdp = clone(res.contentAsSDP());

		// Connection Data
		if (sdp.hasConnection()) {
			Connection newConnection = createUnicastConnection(sdp.getConnection());
			sdp.setConnection(newConnection);
		}

		// Media Descriptions
		MediaDescription[] unicastDescriptions = createUnicastMediaDescriptions(sdp.getMediaDescriptions());
		sdp.setMediaDescriptions(unicastDescriptions);

		res.setContent(sdp);
	}

	public static void playResponse(String proxyRtspUri, RtspResponse res) throws URISyntaxException {
		Preconditions.checkNotNull(proxyRtspUri);
		Preconditions.checkArgument(!proxyRtspUri.isEmpty());
		Preconditions.checkNotNull(res);

		// Point the url parameter of each stream in RTP-Info at the proxy, keeping the stream's path
		Optional<String> rtpInfoHeader = res.getHeader("RTP-Info");
		if (rtpInfoHeader.isPresent()) {
			// rtsp://PROXY:PORT/DEVICE_HOST:DEVICE_PORT takes the place of the device's scheme and authority
			String proxyPath = new URI(proxyRtspUri).getRawPath();
			String proxyBase = proxyRtspUri.substring(0, proxyRtspUri.indexOf(proxyPath) + proxyPath.indexOf("/", 1));
			ArrayList<String> streams = new ArrayList<>();
			for (String stream : rtpInfoHeader.get().split(",")) {
				ArrayList<String> params = new ArrayList<>();
				for (String token : stream.trim().split(";")) {
					if (token.startsWith("url=")) {
						params.add("url=" + token.substring(4).replaceFirst("^\\w+://[^/]*", proxyBase));
					} else {
						params.add(token);
					}
				}
				streams.add(Joiner.on(";").join(params));
			}
			res.headers().set("RTP-Info", Joiner.on(",").join(streams));
		}
	}

	private static Connection createUnicastConnection(Connection c) throws SDPException {
		Preconditions.checkNotNull(c, "Connection data in SDP is null");
		Preconditions.checkNotNull(c.getAddressType(), "Address type of connection data is null");

		switch (c.getAddressType()) {
		case "IP4":
			return Connection.parse("c=IN IP4 0.0.0.0");
		case "IP6":
			throw new RuntimeException("IP6 support not implemented");
		default:
			throw new RuntimeException("Unknown connection type: " + c.getAddressType());
		}
	}

	private static MediaDescription[] createUnicastMediaDescriptions(MediaDescription[] md) throws SDPException {
		Preconditions.checkNotNull(md, "Media Descriptions is null");
		Preconditions.checkArgument(md.length > 0);

		List<MediaDescription> unicastMediaDescriptions = new ArrayList<>(md.length);
		for (MediaDescription m : md) {
			Preconditions.checkNotNull(m);

			MediaDescription clone = clone(m);

			clone.getMedia().setPort(0); // Clear the media port
			if (clone.hasConnection()) {
				Connection unicast = createUnicastConnection(m.getConnection());
				clone.setConnection(unicast);
			}
			unicastMediaDescriptions.add(clone);
		}

		MediaDescription[] mediaArray = new MediaDescription[unicastMediaDescriptions.size()];
		unicastMediaDescriptions.toArray(mediaArray);
		return mediaArray;
	}

	private static String addTransportValue(String transportValues, String valueToAdd) {
		Preconditions.checkNotNull(transportValues);
		Preconditions.checkNotNull(valueToAdd);

		String newTransport = "";
		if (!transportValues.isEmpty()) {
			newTransport = String.format("%s;%s", transportValues, valueToAdd);
		} else {
			newTransport = valueToAdd;
		}
		return newTransport;
	}

	private static void verifyPorts(Pair<Integer, Integer> portPair) {
		final int minPort = 0;
		final int maxPort = 65535;
		Preconditions.checkArgument(portPair.getFirst() >= minPort && portPair.getFirst() <= maxPort);
		Preconditions.checkArgument(portPair.getSecond() >= minPort && portPair.getSecond() <= maxPort);
	}

	private static MediaDescription clone(MediaDescription original) {
		// Copies the description field by field
		MediaDescription clone = new MediaDescription((Media) original.getMedia().clone());
		if (original.hasConnection()) {
			clone.setConnection((Connection) original.getConnection().clone());
		}
		if (original.hasInformation()) {
			clone.setInformation((Information) original.getInformation().clone());
		}
		if (original.getBandwiths() != null) {
			clone.setBandwiths(original.getBandwiths().clone());
		}
		if (original.getKey() != null) {
			clone.setKey((Key) original.getKey().clone());
		}
		if (original.getAttributes().length > 0) {
			clone.setAttributes(original.getAttributes().clone());
		}
		return clone;
	}

	private static SessionDescription clone(SessionDescription original) throws SDPException {
		// Copies the description field by field
		SessionDescription clone = new SessionDescription((Version) original.getVersion().clone(), (Origin) original.getOrigin().clone(), (SessionName) original
				.getSessionName().clone(), (TimeDescription) original.getTimeDescriptions()[0].clone()); // Only the first time description is copied
		if (original.hasConnection()) {
			clone.setConnection((Connection) original.getConnection().clone());
		}
		if (original.hasEmails()) {
			clone.setEmails(original.getEmails().clone());
		}
		if (original.hasInformation()) {
			clone.setInformation((Information) original.getInformation().clone());
		}
		if (original.hasKey()) {
			clone.setKey((Key) original.getKey().clone());
		}
		if (original.hasPhones()) {
			clone.setPhones(original.getPhones().clone());
		}
		if (original.hasTimeZone()) {
			clone.setTimeZone((TimeZone) original.getTimeZone().clone());
		}
		if (original.hasUri()) {
			clone.setUri((Uri) original.getUri().clone());
		}
		if (original.getMediaDescriptionsCount() > 0) {
			clone.setMediaDescriptions(original.getMediaDescriptions().clone());
		}
		if (original.getAttributes().length > 0) {
			clone.setAttributes(original.getAttributes().clone());
		}
		return clone;
	}
}
