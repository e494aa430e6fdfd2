/*
 * Stand-in for a WMA 2.0 (JSR 205) MessageConnection to the operator's message
 * centre: send() writes each message, as the program built it, to a new file
 * in the outbox folder, system property "stubs.outbox" (default
 * ~/.microemulator/outbox).
 */
package stubs.messaging;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;

final class Outbox implements MessageConnection {
    private final String address;

    Outbox(String address) {
        this.address = address;
    }

    public Message newMessage(String type) {
        if (TEXT_MESSAGE.equals(type)) {
            return new Sms(address);
        }
        if (MULTIPART_MESSAGE.equals(type)) {
            return new Mms(address);
        }
        throw new IllegalArgumentException("Message type not supported: " + type);
    }

    /** Writes the message's record (its toString()) to the next free number in the outbox. */
    public void send(Message msg) throws IOException {
        File dir = new File(System.getProperty("stubs.outbox",
                System.getProperty("user.home") + "/.microemulator/outbox"));
        dir.mkdirs();
        synchronized (Outbox.class) {
            int n = 1;
            while (new File(dir, n + ".txt").exists()) {
                n++;
            }
            OutputStream out = new FileOutputStream(new File(dir, n + ".txt"));
            try {
                out.write(msg.toString().getBytes("UTF-8"));
            } finally {
                out.close();
            }
        }
    }

    public void close() {
    }
}
