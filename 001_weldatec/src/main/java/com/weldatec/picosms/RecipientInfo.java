package com.weldatec.picosms;

/**
 * Data type to store recipient information
 */
final class RecipientInfo {

    // Recipient information - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - 
    String name;
    String address;
    int index;

}
