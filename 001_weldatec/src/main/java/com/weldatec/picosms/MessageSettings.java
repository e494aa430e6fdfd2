package com.weldatec.picosms;

/**
 * Message Settings bundle of behavioral attributes
 */
final class MessageSettings {

    // Constructor
    public MessageSettings() {
        // Initialize settings to defaults
        signature = "";
        lastSent = 0;
        maxCount = -1;
        maxLength = 140;
        subject = "";
        deliveryReport = true;
        readReport = false;
        senderVisible = true;
        priorityHigh = false;
        multipart = false;
        autoSplit = true;
    }

    // Message Settings - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - 
    protected String signature;
    protected long lastSent;
    protected int maxCount;
    protected int maxLength;
    protected String subject;
    protected boolean deliveryReport;
    protected boolean readReport;
    protected boolean senderVisible;
    protected boolean priorityHigh;
    protected boolean multipart;
    protected boolean autoSplit;

}
