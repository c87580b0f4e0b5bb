/*
 * Starts the RTSP server from the command line. JCommander fills CommandLineParams, then built-in
 * defaults or a YAML file read by ConfigurationParser supply the settings, and that file may also
 * point logback at a new configuration. The server, its RtspController and a ZeroMQRelayClient are
 * built from those settings. A JVM shutdown hook is registered, and run() takes over the main
 * thread. Bad arguments, a bad logger file or a missing file are reported on standard output, and
 * main returns without starting the server.
 */
package com.meldavik.stargate.application;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.joran.JoranConfigurator;
import ch.qos.logback.core.joran.spi.JoranException;

import com.beust.jcommander.JCommander;
import com.beust.jcommander.ParameterException;
import com.meldavik.stargate.relay.client.ZeroMQRelayClient;
import com.meldavik.stargate.rtsp.controller.RtspController;
import com.meldavik.stargate.rtsp.server.RtspServer;

import java.io.File;
import java.io.FileNotFoundException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Application 
{	
	private static final Logger LOG = LoggerFactory.getLogger(Application.class);
	
    public static final void main(String[] args) throws InterruptedException
    {
    	CommandLineParams params = new CommandLineParams();
    	JCommander cmd = new JCommander(params);

    	try
    	{
    		// Load command line parameters
    		cmd.parse(args);
    		
    		// With -h, usage is printed and main returns before any configuration file is read.
    		if( params.help )
    		{
    			cmd.usage();
    			return;
    		}
    		
    		// *** Load configuration
    		File configFile = params.configurationFile;
    		Configuration config = null;
    		if( configFile == null )
    		{
    			config = new Configuration();
    			LOG.info("No configuration file defined, using default configurations");
    		}
    		else
    		{
    			config = ConfigurationParser.parse(configFile);
    			// Without logger_config_file, logback keeps the configuration it started with.
    			if( config.logger_config_file != null )
    				configureLogger(config.logger_config_file);
    			LOG.info("Using application confiuration file: {}", configFile);
    			LOG.info("Logger configured using: {}", config.logger_config_file);
    		}
    		
    		// Create and configure Server
    		RtspServer server = new RtspServer(config.server, new RtspController(new ZeroMQRelayClient(config.zmq)));
    		// Registered before run() so that a JVM exit while the server is running still reaches
    		// shutdown().
    		addShutdownHook(server);
    		
    		server.run();
    	}
    	catch (ParameterException e)
    	{
    		System.out.println(e.getMessage());
    		cmd.usage();
    	}
    	catch (JoranException e)
    	{
    		System.out.println(String.format("An Error occurred Parsing logger configuration, reason: %s", e.getMessage()));
    	}
    	catch (FileNotFoundException e)
    	{
    		System.out.println("Unable to configure application");
    		System.out.println(e.getMessage());
    	}
    }
    
    /**
     * Replaces logback's current setup with the given Joran file; the cast holds only while
     * logback is the SLF4J binding.
     */
    private static void configureLogger(File config) throws JoranException, FileNotFoundException
    {
    	if( !config.exists() || !config.isFile() )
    		throw new FileNotFoundException("Logger configuration file is invalid, or does not exist");
    	
        LoggerContext ctx = (LoggerContext)LoggerFactory.getILoggerFactory();
	    JoranConfigurator configurator = new JoranConfigurator();
	    configurator.setContext(ctx);
	    // reset() drops the existing appenders and levels first, so the new file's settings are
	    // not layered on top of the startup ones.
	    ctx.reset();
	    configurator.doConfigure(config);
    }
    
    private static void addShutdownHook(final RtspServer server)
    {
    	Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
			@Override
			public void run()
			{
				server.shutdown();
			}
		}));
    }
}
