/*
 * Covers the camera screen opened from Send SMS. Snapping stores a JPEG in the static imageBytes
 * field and shows it as the Photo item on the form. Replacing the photo asks for confirmation, and
 * removing it clears the field and the Remove image command. The second test picks the other
 * capture setting, reads the private captureUrl by reflection, and checks that the photo is sent
 * as a base64 image part of the MMS.
 */
package com.weldatec.picosms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Base64;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.midlet.MIDlet;

import org.junit.Test;

public class SnapPhotoTest {
    /**
     * The title the camera screen is waited on by.
     */
    private static final String CAMERA = "Examplesoft Media player";

    @Test
    public void snapsShowsReplacesAndRemovesPhoto() throws Exception {
        Phone.wipe();
        Phone.start("com.weldatec.picosms.PicoSMS");
        Phone.choose("Send SMS", "Select");
        Phone.waitFor("Send SMS");
        Phone.fire("Snap photo");
        Form camera = (Form) Phone.waitFor(CAMERA);
        assertTrue(camera.get(0) instanceof ImageItem);
        Phone.fire("Full screen");
        // The Full screen command is removed while full screen is on.
        assertNull(Phone.command(camera, "Full screen"));
        Phone.fire("Normal screen");
        Phone.fire("Back");
        // Backing out without snapping leaves the form without an image.
        assertTrue(Phone.text(Phone.waitFor("Send SMS")).contains("Image: None"));

        Phone.fire("Snap photo");
        Phone.waitFor(CAMERA);
        Phone.fire("Snap photo");
        Form sms = (Form) Phone.waitFor("Send SMS");
        // The photo is the form's fourth item.
        ImageItem photo = (ImageItem) sms.get(3);
        assertEquals("Photo: ", photo.getLabel());
        // The bytes begin with the JPEG start-of-image marker, FF D8.
        assertEquals(0xFF, PicoSMS.imageBytes[0] & 0xFF);
        assertEquals(0xD8, PicoSMS.imageBytes[1] & 0xFF);

        Phone.fire("Snap photo");
        assertEquals("This will replace the current image, proceed?\n", Phone.text(Phone.waitFor("Confirm Action")));
        // No keeps the current photo and returns to the form.
        Phone.fire("No");
        Phone.waitFor("Send SMS");
        Phone.fire("Remove image");
        Phone.waitFor("Confirm Action");
        Phone.fire("Yes");
        assertTrue(Phone.text(Phone.waitFor("Send SMS")).contains("Image: None"));
        assertNull(PicoSMS.imageBytes);
        // Once the image is gone, Remove image is no longer offered.
        assertNull(Phone.command(sms, "Remove image"));
    }

    @Test
    public void capturesAsImageAndSendsPhotoAsImagePart() throws Exception {
        Phone.wipe();
        MIDlet midlet = Phone.start("com.weldatec.picosms.PicoSMS");
        Phone.choose("Settings", "Select");
        ((ChoiceGroup) ((Form) Phone.waitFor("Settings")).get(6)).setSelectedIndex(1, true);
        Phone.fire("Ok");
        Phone.waitFor("PicoSMS 2.3");
        Phone.choose("Send SMS", "Select");
        Phone.waitFor("Send SMS");
        Phone.fire("Snap photo");
        Phone.waitFor(CAMERA);
        // captureUrl is private, so it is read by reflection on the running MIDlet.
        Field url = PicoSMS.class.getDeclaredField("captureUrl");
        url.setAccessible(true);
        assertEquals("capture://image", url.get(midlet));
        Phone.fire("Snap photo");
        Phone.waitFor("Send SMS");
        // Snap photo again, Yes to replace, then Back on the camera: the photo stays and still goes out.
        Phone.fire("Snap photo");
        Phone.waitFor("Confirm Action");
        Phone.fire("Yes");
        Phone.waitFor(CAMERA);
        Phone.fire("Back");
        Phone.sendTo("", "", "5550001");
        Phone.field("Msg").setString("Look");
        String mms = Phone.send().get(0);
        // The photo follows the text part with content-id 1, and its base64 matches the stored
        // bytes.
        assertTrue(mms, mms.contains("\npart: image/jpg\ncontent-id: 1\ncontent-location: null\nencoding: null\nbase64: "
                + Base64.getEncoder().encodeToString(PicoSMS.imageBytes) + "\n"));
    }
}
