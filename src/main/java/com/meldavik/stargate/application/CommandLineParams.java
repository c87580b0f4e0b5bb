/*
 * Options JCommander fills from the arguments: -c names a configuration file, and -h asks for
 * usage.
 */
package com.meldavik.stargate.application;

import com.beust.jcommander.Parameter;

import java.io.File;

public class CommandLineParams
{
	@Parameter(names={"-c", "--config"}, required=false, description="Application configuration file")
	public File configurationFile;
	
	@Parameter(names={"-h", "--help"}, help=true, description="Commandline help message")
	public boolean help;
}
