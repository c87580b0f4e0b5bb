/*
 * JSON shapes, mapped with Jackson 1.x annotations, for requests to and replies from the relay
 * service. Each request body is a Params wrapper whose value is a Token, a RelayConfiguation or
 * null. Each reply is read as a Response that carries an error text or a return value.
 */
package com.meldavik.stargate.relay.client;

import com.google.common.net.HostAndPort;

import java.util.concurrent.TimeUnit;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.annotate.JsonPropertyOrder;
import org.codehaus.jackson.map.annotate.JsonSerialize;

public final class MessageTypes
{
	private MessageTypes() {}
	
	/*** Wrapper for the parameters of every request ***/
	public static class Params<VALUE>
	{
		/**
		 * Written as a params key; Jackson writes null properties by default, so a null value
		 * still produces the key.
		 */
		@JsonProperty("params")
		private VALUE value;
		
		public VALUE getValue()     { return value;        }
		public void setValue(VALUE value)  { this.value = value; }
	}
	
	public static class Token
	{
		@JsonProperty("token")
		public String value;
	}
	
	/**
	 * Alphabetic ordering fixes the key order as ip1, ip2, port1, port2, timeout, token, whatever
	 * the member order below.
	 */
	@JsonPropertyOrder(alphabetic=true)
	public static class RelayConfiguation
	{
		/**
		 * Kept in milliseconds, the unit sent as timeout, while callers pass and read seconds.
		 */
		long timeoutInMillis;
		int sourcePort;
		int destPort;
		String group;
		String sourceAddr;
		String destAddr;

		/**
		 * No-argument form for bean deserialization: both endpoints are unset with port -1, and
		 * the timeout is -1 s, stored as -1000 ms.
		 */
		public RelayConfiguation() {
			this(null, null, -1L);
		}

		public RelayConfiguation(HostAndPort source, HostAndPort dest, long timeoutInSeconds) {
			this(source, dest, timeoutInSeconds, null);
		}
		
		public RelayConfiguation(HostAndPort source, HostAndPort dest, long timeoutInSeconds, String group)
		{
			// Example: 30 s is stored as 30000 ms; a null endpoint gives port -1 and a null
			// address.
			this.timeoutInMillis = TimeUnit.SECONDS.toMillis(timeoutInSeconds);
			this.group = group;
			this.sourcePort = source != null ? source.getPort() : -1;
			this.destPort = dest != null ? dest.getPort() : -1;
			this.sourceAddr = source != null ? source.getHostText() : null;
			this.destAddr = dest != null ? dest.getHostText(): null;
		}

		
		@JsonProperty("ip1")
		public String getSourceAddress()            { return sourceAddr; }

		@JsonProperty("ip1")
		public void setSourceAddress(String addr)   { this.sourceAddr = addr; }
		
		@JsonProperty("port1")
		public void setSourcePort(int port)         { this.sourcePort = port; }
		
		@JsonProperty("port1")
		public int getSourcePort()                  { return sourcePort;      }
		
		@JsonProperty("ip2")
		public void setDestinationAddress(String addr) { this.destAddr = addr;   }

		@JsonProperty("ip2")
		public String getDestinationAddress()       { return destAddr;        }
		
		@JsonProperty("port2")
		public void setDestinationPort(int port)    { this.destPort = port;   }
		
		@JsonProperty("port2")
		public int getDestinationPort()             { return destPort;        }

		/**
		 * Truncates toward zero, so a received timeout of 1500 ms reads back as 1 s. Jackson
		 * ignores it, so only milliseconds go over the wire.
		 */
		@JsonIgnore
		public long getTimeoutInSeconds()           { return TimeUnit.MILLISECONDS.toSeconds(timeoutInMillis);  }

		@JsonIgnore
		public void setTimeoutInSeconds(long timeoutInSeconds) { timeoutInMillis = TimeUnit.SECONDS.toMillis(timeoutInSeconds); }

		/**
		 * Private, but the annotation still makes Jackson use this pair for the timeout key.
		 */
		@JsonProperty("timeout")
		private long getTimeoutInMillis()           { return timeoutInMillis; }

		@JsonProperty("timeout")
		private void setTimeoutInMillis(long timeoutInMillis) { this.timeoutInMillis = timeoutInMillis; }

		@JsonProperty("token")
		public void setGroup(String group) { this.group = group; }

		/**
		 * The group travels under the key token and is left out of the JSON when null.
		 */
		@JsonSerialize(include=JsonSerialize.Inclusion.NON_NULL)
		@JsonProperty("token")
		public String getGroup() { return group; }
	}
	
	public static class Response<ENTITY>
	{
		@JsonSerialize(include=JsonSerialize.Inclusion.NON_NULL)
		private String errorMsg;
		
		private ENTITY entity;
		
		@JsonSerialize(include=JsonSerialize.Inclusion.NON_NULL)
		@JsonProperty("error")
		public void   setErrorMsg(String msg)   { errorMsg = msg; }
		
		@JsonSerialize(include=JsonSerialize.Inclusion.NON_NULL)
		@JsonProperty("error")
		public String getErrorMsg()             { return errorMsg; }
		
		/**
		 * A reply counts as failed only when error is present; a missing return value is not
		 * treated as an error here.
		 */
		public boolean hasError()               { return errorMsg != null; }
		public boolean hasEntity()              { return entity != null; }
		
		@JsonProperty("return")
		public void setEntity(ENTITY result)    { this.entity = result; }
		
		@JsonSerialize(include=JsonSerialize.Inclusion.NON_NULL)
		@JsonProperty("return")
		public ENTITY getEntity()               { return entity; }
	}
}
