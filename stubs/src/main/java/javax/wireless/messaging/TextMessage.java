/*
 * Stand-in for WMA 2.0 (JSR 205) javax.wireless.messaging.TextMessage, which
 * MicroEmulator lacks: only the members PicoSMS calls.
 */
package javax.wireless.messaging;

public interface TextMessage extends Message {
    String getPayloadText();

    void setPayloadText(String text);
}
