/*
 * Registers one relay with a ZeroMQ relay client, then refreshes it by its returned token every 20
 * seconds until a runtime exception ends the loop. The client is closed by try-with-resources
 * whether the loop ends by exception or by interruption.
 */
package stresstest;

import com.google.common.net.HostAndPort;
import com.meldavik.stargate.application.Configuration;
import com.meldavik.stargate.relay.client.MessageTypes;
import com.meldavik.stargate.relay.client.ZeroMQRelayClient;

import java.io.IOException;

import org.codehaus.jackson.JsonGenerationException;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;

public class stressTest {

    public static void main(String[] args) throws IOException, InterruptedException {
        
        final Configuration.ZMQ config = new Configuration.ZMQ();
        
        // Closing here runs after the catch below, so the client is released even when an
        // InterruptedException from sleep leaves main.
        try (ZeroMQRelayClient relayClient
         = new ZeroMQRelayClient(config)) {
      
             // Sets the port on the same config instance the client already received.
             config.port = 8042;
       
       MessageTypes.RelayConfiguation relayConfig = new MessageTypes.RelayConfiguation(HostAndPort.fromParts("234.0.0.1", 1234),
                HostAndPort.fromParts("127.0.0.1", 9090), 30000, "bannana");

        try {

            String token;
            
            
            // The token returned here identifies the relay for each later refresh call.
            token = relayClient.addRelay(relayConfig);
            
             // keep the relay alive by refreshing it periodically
             while (true)
             {
   
              // Sleep is in milliseconds, so each refresh follows 20 seconds after the last.
              Thread.sleep(20000);
              relayClient.refresh(token);
                 
             }
         
        } catch (final RuntimeException ex) {
            
            // Only runtime exceptions are caught, so the loop ends after printing the first one.
            System.out.println( ex);

        }
            
        }
            
        }

    /**
     * Serializes any object to a JSON string with a fresh Jackson mapper per call.
     */
    private static String jsonEncode(final Object obj) throws JsonGenerationException,
            JsonMappingException, IOException {

        final ObjectMapper mapper = new ObjectMapper();
        return mapper.writeValueAsString(obj);
    }

}
