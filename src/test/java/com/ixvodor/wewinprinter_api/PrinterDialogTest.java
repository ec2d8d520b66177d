/*
 * Checks the dialogs the API shows when printing is started from an Activity. A two-label job
 * shows a progress dialog that closes when the job ends, and a printer fault shows an alert in
 * Traditional Chinese whose button closes it. texts and collect read a dialog's visible texts
 * depth-first, and findText locates a view by its text.
 */
package com.ixvodor.wewinprinter_api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import standin.printer.StandInPrinter;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PrinterDialogTest {
    private final IxvodorKit kit = new IxvodorKit();
    /**
     * setup() takes the Activity through create, start and resume, so it can host dialogs.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @After
    public void tearDown() throws Exception {
        kit.reset();
    }

    /** The texts of the dialog's visible text views and buttons. */
    private static List<String> texts(Dialog dialog) {
        List<String> texts = new ArrayList<>();
        // Starting at the decor view includes the title, the message and the buttons.
        collect(dialog.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // An invisible view stops the walk for its whole subtree.
        if (view.getVisibility() != View.VISIBLE) return;
        // Buttons are TextViews, so their labels are collected too. Empty texts are skipped.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts);
        }
    }

    @Test
    public void printFromAnActivityShowsTheProgressDialogUntilTheJobEnds() throws Exception {
        kit.connectWifi("P51-T");
        // The dismiss runnable marks the end of the job, since the progress dialog should close
        // only then.
        kit.api.setDismissRunnable(() -> kit.events.add("dismissed"));
        kit.api.setPrintListCount(2);
        kit.api.doOperatePrinter(activity);
        Dialog dialog = ShadowDialog.getLatestDialog();
        List<String> shown = texts(dialog);
        assertTrue(shown.toString(), shown.contains("Printing") && shown.contains("(2 labels in all)"));
        kit.waitForEvent("dismissed");
        assertTrue(kit.events.toString(), kit.events.contains("printed:2") && kit.events.contains("over"));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void aPrinterFaultShowsTheAlertBoxInTheChosenLanguage() throws Exception {
        // The status listener is set before connecting, so the first status report after the fault
        // is caught.
        kit.api.setIPrinterCheckStatusInterface(status -> kit.events.add("status"));
        kit.api.setShowLanguageType(ixvodorPrinterOperateAPI.LanguageType.Chinese_Traditional);
        StandInPrinter printer = kit.connectWifi("P51-T");
        printer.setFault(1);
        kit.waitForEvent("status");
        kit.api.doOperatePrinter(activity);
        Dialog alert = ShadowDialog.getLatestDialog();
        assertTrue(alert.isShowing());
        // The exact order of visible texts is asserted: the title, two message lines and the
        // button.
        assertEquals("[標籤異常, 無標籤盒, 請放入標籤盒！, 確認]", texts(alert).toString());
        // Fault 1 also reaches the failure listener as code 17 with the same localized message.
        assertTrue(kit.events.toString(), kit.events.contains("failed:17:無標籤盒"));
        TextView ok = (TextView) findText(alert.getWindow().getDecorView(), "確認");
        ok.performClick();
        assertFalse(alert.isShowing());
    }

    /**
     * Depth-first search that returns the first match or null. Unlike collect, it does not check
     * visibility. contentEquals compares text content, so styled text also matches.
     */
    private static View findText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
