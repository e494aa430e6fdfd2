package com.weldatec.picosms;

/**
 * Data type to store a typing shortcut: the shortcut, its phrase and its record id
 */
final class RecipientInfo {

    // Shortcut information - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - 
    String shortcut;
    /**
     * phrase is the text the shortcut stands for; recordId is the store record holding it.
     */
    String phrase;
    int recordId;

}
