/*
 * Helper of the stand-ins that a worker thread reaches: the message centre
 * (stubs.messaging.MessageCentre) and the address book (stubs.pim.AddressBook).
 * A phone's radio and address book answer long after the screens the program
 * asked for are shown; these stand-ins answer at once, and MicroEmulator queues
 * Display.setCurrent(Displayable) but applies setCurrent(Alert, next) at once,
 * so the worker's result alert could be covered by a screen queued before it.
 * awaitShown() lets the calling thread go on only once the phone's display has
 * handled every screen event queued so far (Display.callSerially).
 */
package stubs.display;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.device.ui.EventDispatcher;

public final class ShownScreens {
    private ShownScreens() {
    }

    /** Waits until the display has handled every event queued so far; at once on the display's own thread. */
    public static void awaitShown() {
        // The running MIDlet's context, not Display.getDisplay(midlet), which throws once the MIDlet has ended.
        MIDletContext context = MIDletBridge.getMIDletContext();
        if (context == null || context.getMIDletAccess() == null
                || EventDispatcher.EVENT_DISPATCHER_NAME.equals(Thread.currentThread().getName())) {
            return;
        }
        final boolean[] shown = new boolean[1];
        boolean asked = false;
        synchronized (shown) {
            // A MIDlet that ends lets go of its display first, then handles no more events: wait until it has ended.
            while (!shown[0] && MIDletBridge.getMIDletContext() == context) {
                DisplayAccess display = context.getMIDletAccess().getDisplayAccess();
                if (!asked && display != null) {
                    asked = true;
                    display.getDisplay().callSerially(new Runnable() {
                        public void run() {
                            synchronized (shown) {
                                shown[0] = true;
                                shown.notifyAll();
                            }
                        }
                    });
                }
                try {
                    shown.wait(100);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }
}
