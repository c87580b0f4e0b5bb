/*
 * Settings tree that SnakeYAML fills from the configuration file. Each field's initializer is the
 * value used when the file omits that key or when no file is given.
 */
package com.meldavik.stargate.application;

import java.io.File;

public class Configuration
{
	public Server server = new Server();
	public ZMQ zmq = new ZMQ();
	public File logger_config_file;
	
	public static class Server
	{
		public int port = 5544;
		public int accepter_threads = 4;
		public int worker_threads = 4;
	}
	
	public static class ZMQ
	{
		public String address = "localhost";
		public int port = 8042;
		public int send_retries = 2;
		public int socket_send_timeout = 5000;
		public int socket_recv_timeout = 5000;
		public int socket_linger_period = 1000;
		public int response_timeout = 3000;
	}
}
