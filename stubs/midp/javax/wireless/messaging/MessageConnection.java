/*
 * Stand-in for the phone's messaging API (JSR 120), which no registry serves: only the members
 * that GameCanvas.sendSms calls. The phone supplies the real one; MicroEmulator has no "sms"
 * transport, so Connector.open fails there and no message is ever sent.
 */
package javax.wireless.messaging;

import java.io.IOException;

import javax.microedition.io.Connection;

public interface MessageConnection extends Connection {

    Message newMessage(String type);

    void send(Message message) throws IOException;
}
