/*
 * Stand-in for WMA 2.0 (JSR 205) javax.wireless.messaging.Message, which
 * MicroEmulator lacks: only the members PicoSMS calls.
 */
package javax.wireless.messaging;

public interface Message {
    String getAddress();

    void setAddress(String address);
}
