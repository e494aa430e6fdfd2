/*
 * Stand-in for JSR 75 javax.microedition.pim.RepeatRule, which MicroEmulator
 * lacks. PicoSMS only looks the class up to learn whether PIM is present.
 */
package javax.microedition.pim;

public class RepeatRule {
}
