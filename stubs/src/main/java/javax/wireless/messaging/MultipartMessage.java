/*
 * Stand-in for WMA 2.0 (JSR 205) javax.wireless.messaging.MultipartMessage,
 * which MicroEmulator lacks: only the members PicoSMS calls.
 */
package javax.wireless.messaging;

public interface MultipartMessage extends Message {
    boolean addAddress(String type, String address);

    String[] getAddresses(String type);

    void addMessagePart(MessagePart part) throws SizeExceededException;

    void setHeader(String headerField, String headerValue);

    void setSubject(String subject);

    void setStartContentId(String contentId);
}
