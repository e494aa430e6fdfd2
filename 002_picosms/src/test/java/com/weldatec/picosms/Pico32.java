package com.weldatec.picosms;

import javax.microedition.lcdui.List;

/** Steps that the PicoSMS 3.2 tests share. */
final class Pico32 {
    /**
     * Class name handed to Phone.start for PicoSMS 3.2.
     */
    static final String PICO = "com.weldatec.picosms.PicoSMS";

    private Pico32() {
    }

    /** Starts 3.2 on a fresh phone and opens this main menu item. */
    static void open(String item, String title) throws Exception {
        Phone.wipe();
        Phone.start(PICO);
        menu(item, title);
    }

    static void menu(String item, String title) throws Exception {
        // Waits for the main menu first, so this works after any step that returns there.
        Phone.waitFor("PicoSMS 3.2");
        Phone.choose(item, "Select");
        Phone.waitFor(title);
    }

    /** Fills in the contact form and saves it. */
    static void save(String name, String email, String phone) throws Exception {
        Phone.field("Display name").setString(name);
        Phone.field("Email").setString(email);
        Phone.field("Phone").setString(phone);
        Phone.fire("Save");
    }

    /** Adds a contact from the recipient list; it comes back selected. */
    static List add(String name, String email, String phone) throws Exception {
        Phone.waitFor("To");
        Phone.fire("New Contact");
        Phone.waitFor("New Contact");
        save(name, email, phone);
        // The recipient list, with the new contact selected.
        return (List) Phone.waitFor("To");
    }

    /** Sends the message on screen; after the success alert, the main menu; returns the messages sent. */
    static java.util.List<String> send() throws Exception {
        java.util.List<String> sent = Phone.send();
        // The success alert's command is "OK", not "Ok".
        Phone.fire("OK");
        Phone.waitFor("PicoSMS 3.2");
        return sent;
    }
}
