/*
 * Loads a resource bundle with a fixed name for each instance, and has a static slot for an
 * instance.
 */
package mqtt.messages;

import java.util.ResourceBundle;

public class MqttMessages {
   public final ResourceBundle bundle = ResourceBundle.getBundle("org.eclipse.paho.client.mqttv3.internal.nls.messages");
   public static MqttMessages instance;
}
