package com.weldatec.contacts;

import java.util.Vector;

/**
 * Contact loading (JSR 75 PIM). The implementation is loaded by name when the
 * API is available.
 */
public abstract class ContactLoader {
    /**
     * Instance - singleton pattern
     */
    private static ContactLoader instance = null;

    /**
     * Load contacts from PIM DB
     * 
     * @param restrictToMobile
     *            boolean
     * @param restrictToBusiness
     *            boolean
     * @param allowOtherField
     *            boolean
     * @return Vector of String[3] entries (name, e-mail, telephone), or null
     */
    abstract public Vector loadContacts(boolean restrictToMobile,
            boolean restrictToBusiness, boolean allowOtherField);

    /**
     * Get the Contact Loader Impl
     * 
     * @return the JSR 75 PIM implementation
     * @throws ClassNotFoundException
     */
    public static ContactLoader getInstance() throws ClassNotFoundException {
        // Created on the first successful call; every later call returns the same object.
        if (ContactLoader.instance == null) {
            try {
                // Probing a JSR 75 PIM class first means a device without the API fails here,
                // before the implementation class that depends on it is loaded.
                Class.forName("javax.microedition.pim.RepeatRule");
                Class clazz = Class.forName("com.weldatec.contacts.ContactLoaderImpl");
                ContactLoader.instance = (ContactLoader) clazz.newInstance();
            } catch (Throwable t) {
                // Any failure, including linkage errors, is reported as ClassNotFoundException.
                // The instance stays null, so the next call tries again.
                ContactLoader.instance = null;
                throw new ClassNotFoundException("No JSR75 - PDA");
            }
        }
        return ContactLoader.instance;
    }

}
