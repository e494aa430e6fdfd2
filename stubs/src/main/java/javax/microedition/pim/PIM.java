/*
 * Stand-in for JSR 75 javax.microedition.pim.PIM, which MicroEmulator lacks:
 * only the members PicoSMS calls. The address book is stubs.pim.AddressBook.
 */
package javax.microedition.pim;

public abstract class PIM {
    public static final int CONTACT_LIST = 1;

    public static final int READ_ONLY = 1;

    public static PIM getInstance() {
        return new stubs.pim.AddressBook();
    }

    public abstract PIMList openPIMList(int pimListType, int mode) throws PIMException;
}
