/*
 * Loads a Configuration from YAML, from either a file or a stream, then checks the RTSP server
 * port. An out-of-range port is replaced with the default instead of failing.
 */
package com.meldavik.stargate.application;

import com.google.common.base.Preconditions;
import com.google.common.io.Closeables;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.Constructor;

public final class ConfigurationParser
{
	private static final int MAX_PORT = 65535;
	private static final int DEFAULT_RTSP_PORT = 5544;
	
	private static final Logger LOG = LoggerFactory.getLogger(ConfigurationParser.class);
	
	public static Configuration parse(File config) throws FileNotFoundException
	{
		Preconditions.checkNotNull(config, "Configuration file is null");
		// If opening fails, FileNotFoundException is thrown before the try, so there is no stream
		// to close. Once the stream is open, the finally closes it whether parsing succeeds or
		// throws, and close errors are ignored.
		InputStream stream = new FileInputStream(config);
		try
		{
			return parse(stream);
		}
		finally
		{
			Closeables.closeQuietly(stream);
		}
	}
	
	public static Configuration parse(InputStream stream)
	{
		Preconditions.checkNotNull(stream, "Input stream is null");
		
		Constructor ctor = new Constructor(Configuration.class);
		Yaml yaml = new Yaml(ctor);
		
		Configuration configuration = yaml.load(stream);
		validateServerConfiguration(configuration.server);
		
		return configuration;
	}
	
	private static void validateServerConfiguration(Configuration.Server config)
	{
		Preconditions.checkNotNull(config, "Server configuration is null");
		
		// Only the RTSP port is checked; 0 through 65535 pass, so a configured 70000 or -1 becomes
		// 5544.
		if( config.port < 0 || config.port > MAX_PORT )
		{
			LOG.warn("Configured RTSP server port ({}) is outside accepted boundaries", config.port);
			LOG.info("Defaulting RTSP server port to {}", DEFAULT_RTSP_PORT);
			config.port = DEFAULT_RTSP_PORT;
		}
	}
}
