/*
 * Bundles one set of message behaviour settings as protected fields with no accessors, so any
 * class in this package can read or change them directly; the constructor gives each field its
 * default.
 */
package com.weldatec.picosms;

/**
 * Message Settings bundle of behavioral attributes
 */
final class MessageSettings {

    // Constructor
    public MessageSettings() {
        // Initialize settings to defaults
        password = "";
        resetDate = 0;
        maxCount = -1;
        maxLength = 140;
        // Starts as an empty string rather than null, so the field is never null right after
        // construction.
        encoding = "";
        captureImage = true;
        requireSelect = false;
        confirmDelete = true;
        anonymous = false;
        readReport = false;
        shortcutsEnabled = true;
    }

    // Message Settings - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - 
    protected String password;
    protected long resetDate;
    protected int maxCount;
    protected int maxLength;
    protected String encoding;
    protected boolean captureImage;
    protected boolean requireSelect;
    protected boolean confirmDelete;
    protected boolean anonymous;
    protected boolean readReport;
    protected boolean shortcutsEnabled;

}
