/*
 * Stand-in for WMA 2.0 (JSR 205) javax.wireless.messaging.SizeExceededException,
 * which MicroEmulator lacks.
 */
package javax.wireless.messaging;

import java.io.IOException;

public class SizeExceededException extends IOException {
    public SizeExceededException(String reason) {
        super(reason);
    }
}
