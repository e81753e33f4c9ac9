/*
 * Checks that ResourceIds.cancelLabelRes resolves to "Cancel" in a plain activity, and that the
 * negative button of the dialog from MediaTypes.showAlertText shows the same text.
 */
package app.util;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ResourcePipelineTest {
    @Test
    public void alertCancelButtonUsesTheHeldStringId() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        assertEquals("Cancel", activity.getString(ResourceIds.cancelLabelRes));

        MediaTypes.showAlertText(activity, "Title", "Message");
        // getLatestDialog returns the dialog that showAlertText just opened, cast to AlertDialog
        // so its buttons can be read.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Cancel", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
    }
}
