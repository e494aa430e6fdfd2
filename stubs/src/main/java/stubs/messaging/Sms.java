/*
 * Stand-in for a WMA TextMessage created by the message centre stand-in
 * (Outbox); toString() gives the record the outbox writes.
 */
package stubs.messaging;

import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

final class Sms implements TextMessage {
    private String address;

    private String text;

    Sms(String address) {
        this.address = address;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getPayloadText() {
        return text;
    }

    public void setPayloadText(String text) {
        this.text = text;
    }

    public String toString() {
        return "kind: " + MessageConnection.TEXT_MESSAGE + "\nto: " + address + "\ntext: " + text + "\n";
    }
}
