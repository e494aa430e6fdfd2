/*
 * Stand-in for WMA 2.0 (JSR 205) javax.wireless.messaging.MessageConnection,
 * which MicroEmulator lacks: only the members PicoSMS calls.
 */
package javax.wireless.messaging;

import java.io.IOException;

import javax.microedition.io.Connection;

public interface MessageConnection extends Connection {
    String TEXT_MESSAGE = "text";

    String MULTIPART_MESSAGE = "multipart";

    Message newMessage(String type);

    void send(Message msg) throws IOException;
}
