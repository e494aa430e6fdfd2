/*
 * Stand-in for the operator's message centre, which MicroEmulator lacks.
 * Registered with "--impl stubs.messaging.MessageCentre", it answers
 * Connector.open("sms://...") and Connector.open("mms://...") with an Outbox
 * connection, whose send() writes each message to a file. It answers only once
 * the phone has shown the screens asked for so far (stubs.display.ShownScreens).
 */
package stubs.messaging;

import java.util.Map;

import javax.microedition.io.Connection;

import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.ImplementationInitialization;
import org.microemu.microedition.io.ConnectorAdapter;

import stubs.display.ShownScreens;

public class MessageCentre extends ConnectorAdapter implements ImplementationInitialization {
    public void registerImplementation(Map parameters) {
        ImplFactory.registerGCF("sms", this);
        ImplFactory.registerGCF("mms", this);
    }

    public void notifyMIDletStart() {
    }

    public void notifyMIDletDestroyed() {
    }

    public Connection open(String name, int mode, boolean timeouts) {
        ShownScreens.awaitShown();
        return new Outbox(name);
    }
}
