/*
 * Stand-in for JSR 75 javax.microedition.pim.Contact, which MicroEmulator
 * lacks: only the members PicoSMS calls.
 */
package javax.microedition.pim;

public interface Contact {
    int EMAIL = 103;

    int NAME = 106;

    int TEL = 115;

    int NAME_FAMILY = 0;

    int NAME_GIVEN = 1;

    int ATTR_HOME = 8;

    int ATTR_MOBILE = 512;

    int countValues(int field);

    String getString(int field, int index);

    String[] getStringArray(int field, int index);

    int getAttributes(int field, int index);
}
