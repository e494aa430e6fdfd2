/*
 * Stand-in for WMA 2.0 (JSR 205) javax.wireless.messaging.MessagePart, which
 * MicroEmulator lacks: only the members PicoSMS and the message-centre
 * stand-in call.
 */
package javax.wireless.messaging;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class MessagePart {
    private final byte[] content;

    private final String mimeType;

    private final String contentId;

    private final String contentLocation;

    private final String encoding;

    /**
     * Never throws SizeExceededException, and does not reject a null mimeType or contentId, which
     * the WMA class refuses with IllegalArgumentException.
     */
    public MessagePart(InputStream is, String mimeType, String contentId, String contentLocation, String enc)
            throws IOException, SizeExceededException {
        if (enc != null && !java.nio.charset.Charset.isSupported(enc)) {
            throw new IllegalArgumentException("Encoding not supported: " + enc);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; is != null && (n = is.read(buf)) != -1;) {
            out.write(buf, 0, n);
        }
        this.content = out.toByteArray();
        this.mimeType = mimeType;
        this.contentId = contentId;
        this.contentLocation = contentLocation;
        this.encoding = enc;
    }

    public byte[] getContent() {
        return content;
    }

    public String getMIMEType() {
        return mimeType;
    }

    public String getContentID() {
        return contentId;
    }

    public String getContentLocation() {
        return contentLocation;
    }

    public String getEncoding() {
        return encoding;
    }
}
