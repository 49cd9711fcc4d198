package org.microemu.cldc.sms;

import java.io.IOException;

import javax.microedition.io.ConnectionNotFoundException;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

/**
 * Tests only: an "sms" transport for MicroEmulator, which has none. It refuses as the emulator does
 * (no such connection) unless a test sets the system property sms.accept to true; then it accepts
 * every message.
 */
public class Connection implements ClosedConnection, MessageConnection, TextMessage {

    public javax.microedition.io.Connection open(String name) throws IOException {
        if (!Boolean.getBoolean("sms.accept")) {
            throw new ConnectionNotFoundException(name);
        }
        return this;
    }

    public Message newMessage(String type) {
        return this;
    }

    public void send(Message message) {
    }

    public void setAddress(String address) {
    }

    public void setPayloadText(String text) {
    }

    public void close() {
    }
}
