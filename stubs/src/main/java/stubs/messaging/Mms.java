/*
 * Stand-in for a WMA 2.0 MultipartMessage created by the message centre
 * stand-in (Outbox); toString() gives the record the outbox writes. The
 * message size limit is system property "stubs.mms.maxsize" (bytes, default
 * 300 KB).
 */
package stubs.messaging;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessagePart;
import javax.wireless.messaging.MultipartMessage;
import javax.wireless.messaging.SizeExceededException;

final class Mms implements MultipartMessage {
    private final Map<String, List<String>> addresses = new LinkedHashMap<String, List<String>>();

    private final Map<String, String> headers = new LinkedHashMap<String, String>();

    private final List<MessagePart> parts = new ArrayList<MessagePart>();

    private String subject;

    private String startContentId;

    private int size;

    Mms(String address) {
        addAddress("to", address);
    }

    public String getAddress() {
        String[] to = getAddresses("to");
        return to == null ? null : to[0];
    }

    public void setAddress(String address) {
        addAddress("to", address);
    }

    public boolean addAddress(String type, String address) {
        if (!addresses.containsKey(type)) {
            addresses.put(type, new ArrayList<String>());
        }
        return addresses.get(type).add(address);
    }

    public String[] getAddresses(String type) {
        List<String> list = addresses.get(type);
        return list == null ? null : list.toArray(new String[list.size()]);
    }

    /**
     * A repeated content ID is not checked, which the WMA class rejects with
     * IllegalArgumentException. The limit counts content bytes only.
     */
    public void addMessagePart(MessagePart part) throws SizeExceededException {
        int max = Integer.getInteger("stubs.mms.maxsize", 300 * 1024).intValue();
        if (size + part.getContent().length > max) {
            throw new SizeExceededException("Message larger than " + max + " bytes");
        }
        size += part.getContent().length;
        parts.add(part);
    }

    /**
     * Any header name is stored, where WMA accepts only the headers it lists and throws
     * IllegalArgumentException for others.
     */
    public void setHeader(String headerField, String headerValue) {
        headers.put(headerField, headerValue);
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public void setStartContentId(String contentId) {
        this.startContentId = contentId;
    }

    public String toString() {
        StringBuilder sb = new StringBuilder("kind: " + MessageConnection.MULTIPART_MESSAGE + "\n");
        for (Map.Entry<String, List<String>> e : addresses.entrySet()) {
            for (String address : e.getValue()) {
                sb.append(e.getKey()).append(": ").append(address).append('\n');
            }
        }
        for (Map.Entry<String, String> e : headers.entrySet()) {
            sb.append("header ").append(e.getKey()).append(": ").append(e.getValue()).append('\n');
        }
        sb.append("subject: ").append(subject).append("\nstart: ").append(startContentId).append('\n');
        for (MessagePart p : parts) {
            sb.append("\npart: ").append(p.getMIMEType()).append("\ncontent-id: ").append(p.getContentID())
                    .append("\ncontent-location: ").append(p.getContentLocation())
                    .append("\nencoding: ").append(p.getEncoding()).append('\n');
            if (p.getMIMEType().startsWith("text/")) {
                sb.append("text: ").append(new String(p.getContent(), p.getEncoding() == null
                        ? Charset.defaultCharset() : Charset.forName(p.getEncoding())));
            } else {
                sb.append("base64: ").append(Base64.getEncoder().encodeToString(p.getContent()));
            }
            sb.append('\n');
        }
        return sb.toString();
    }
}
