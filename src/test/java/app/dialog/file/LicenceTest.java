/*
 * Runs the tests with pr unregistered. Loading TIFF, BMP and PNG files through Pictures.load must
 * fail with a trial or registration message, while GIF still loads. A made-up code typed into the
 * registration dialogs must be refused, and nothing may be stored.
 */
package app.dialog.file;

import static ach.Pictures.load;
import static ach.Pictures.picture;
import static ach.Pictures.tiff;
import static org.junit.jupiter.api.Assertions.*;

import ach.Messages;
import ach.OkBox;
import ach.Viewer;

import java.awt.AWTException;
import java.awt.TextField;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Unregistered after the trial date, TIFF, BMP and PNG files are refused
 * and no registration code passes.
 */
class LicenceTest {
    @TempDir
    File dir;

    @Test
    void unregisteredTiffBmpAndPngAnswerWithTheTrialNotice() throws Exception {
        Licence.set(false);
        BufferedImage im = picture(20, 10, BufferedImage.TYPE_3BYTE_BGR, 1);
        File tif = tiff(new File(dir, "a.tif"), new BufferedImage[] {im}, null);
        ImageIO.write(im, "bmp", new File(dir, "a.bmp"));
        ImageIO.write(im, "png", new File(dir, "a.png"));
        // TIFF and PNG answer with the trial message, and BMP answers with the registration
        // message.
        assertEquals(Messages.trialExpired, assertThrows(AWTException.class, () -> load(tif, 1)).getMessage());
        assertEquals(Messages.registrationExpired,
                assertThrows(AWTException.class, () -> load(new File(dir, "a.bmp"), 1)).getMessage());
        assertEquals(Messages.trialExpired,
                assertThrows(AWTException.class, () -> load(new File(dir, "a.png"), 1)).getMessage());
        ImageIO.write(im, "gif", new File(dir, "a.gif"));
        assertEquals(20, load(new File(dir, "a.gif"), 1).width); // GIF needs no registration
    }

    @Test
    void aRegistrationCodeIsRefused() throws Exception {
        Licence.set(false);
        // load runs on its own thread so that this thread can press the dialog buttons, and join
        // below waits for it to end.
        Thread start = new Thread(() -> new pr(null).load()); // shows the registration notice
        start.start();
        Viewer.press("Edit...");
        // Three text fields show that the code entry dialog is up before the name and code are
        // typed.
        Viewer.waitFor(() -> Viewer.textFields(OkBox.currentOkBox).size() == 3);
        List<TextField> fields = Viewer.textFields(OkBox.currentOkBox);
        fields.get(0).setText("Somebody");
        fields.get(1).setText("12345678");
        OkBox notice = OkBox.currentOkBox;
        Viewer.press("OK");
        Viewer.waitFor(() -> OkBox.currentOkBox != null && OkBox.currentOkBox != notice
                && OkBox.currentOkBox.isShowing()); // it is current before it shows: its OK, not the notice's
        assertTrue(Viewer.labels(OkBox.currentOkBox).contains(Messages.codeLabelText + " " + Messages.invalidCodeText));
        Viewer.press("OK");
        // After the invalid-code message, clearing must let the thread end within ten seconds,
        // still unregistered and with no registration key in properties.
        Viewer.press(Messages.clearButtonText);
        start.join(10000);
        assertFalse(start.isAlive());
        assertFalse(pr.isRegistered());
        assertNull(pr.properties.get(pr.registrationKey));
    }
}
