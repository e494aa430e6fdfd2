/*
 * Stand-in for JSR 75 javax.microedition.pim.ContactList, which MicroEmulator
 * lacks.
 */
package javax.microedition.pim;

public interface ContactList extends PIMList {
}
