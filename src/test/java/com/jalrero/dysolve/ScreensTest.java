package com.jalrero.dysolve;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.jalrero.dysolve.core.components.GraphicUnit;
import com.jalrero.dysolve.core.components.Matrix;
import com.jalrero.dysolve.core.components.Plot2D;
import com.jalrero.dysolve.core.components.Vector;
import com.jalrero.dysolve.core.database.DataBase;
import com.jalrero.dysolve.session.gui.BillingManagementPanel;
import com.jalrero.dysolve.session.gui.DatabaseContentPanel;
import com.jalrero.dysolve.session.gui.FeedbackBanner;
import com.jalrero.dysolve.session.gui.IODialogPanel;
import com.jalrero.dysolve.session.gui.InfoPanel;
import com.jalrero.dysolve.session.gui.ItemWrapper;
import com.jalrero.dysolve.session.gui.MatrixContentViewer;
import com.jalrero.dysolve.session.gui.PlotDialogPanel;
import com.jalrero.dysolve.session.gui.PlotPreviewPanel;
import com.jalrero.dysolve.session.gui.QuickGuide;
import com.jalrero.dysolve.session.gui.SettingsDialogPanel;
import com.jalrero.dysolve.session.gui.VectorContentViewer;
import com.jalrero.dysolve.tools.BillingManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;
import java.util.Locale;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Opens each screen from the running MainFrame as a user does and checks that it does its job.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    /** Like AppDriver.start(), keeping the controller to bring the frame back to the front. */
    private static ActivityController<MainFrame> launch() {
        DataBase.clearDataBase();
        ActivityController<MainFrame> controller = Robolectric.buildActivity(MainFrame.class).setup();
        AppDriver.idle();
        return controller;
    }

    /** Long-presses the item and chooses the context menu entry with this title. */
    private static void chooseInContextMenu(View item, String title) {
        item.performLongClick();
        AppDriver.idle();
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        shadowOf(list).clickFirstItemContainingText(title);
        AppDriver.idle();
    }

    private static <T extends Activity> T open(Class<T> screen, Intent intent) {
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        AppDriver.idle();
        return activity;
    }

    private static String shownText(ItemWrapper item) {
        StringBuilder text = new StringBuilder();
        for (GraphicUnit unit : item.getTargetComponent().getComponentPrimitives()) {
            if (unit.type == GraphicUnit.TEXT) text.append(unit.text);
        }
        return text.toString();
    }

    @Test
    public void componentRemovedInDatabasePanelLeavesTheSheet() throws Exception {
        ActivityController<MainFrame> controller = launch();
        MainFrame frame = controller.get();
        AppDriver.enter(frame, "a = 2");
        AppDriver.enter(frame, "b = 3");
        DatabaseContentPanel panel = open(DatabaseContentPanel.class, AppDriver.choose(frame, "Database"));
        shadowOf((ListView) panel.findViewById(R.id.db_content_component_selector)).performItemClick(0);
        AppDriver.click(panel, R.id.db_content_delete_button);
        controller.pause().resume();

        assertEquals(1, frame.workSheet.getChildCount());
        assertEquals("b", ((ItemWrapper) frame.workSheet.getChildAt(0)).getTargetComponent().getName());
    }

    @Test
    public void plotMadeInPlotPanelAppearsOnTheSheet() throws Exception {
        ActivityController<MainFrame> controller = launch();
        MainFrame frame = controller.get();
        AppDriver.enter(frame, "f(x) = x^2");
        PlotDialogPanel dialog = open(PlotDialogPanel.class, AppDriver.choose(frame, "Plot"));
        ((EditText) dialog.findViewById(R.id.plot_dlg_input_expression)).setText("<0:1:3>");
        // Picks f(), listed after the prompt and π, e, g, G. Robolectric's setSelection(int)
        // would report the pick twice.
        ((Spinner) dialog.findViewById(R.id.plot_dlg_output_components)).setSelection(5, false);
        AppDriver.idle();
        AppDriver.click(dialog, R.id.plot_dlg_show_output_indexes);
        AppDriver.click(dialog, R.id.plot_dlg_output_index_info);
        assertEquals("file:///android_asset/special_guides/src/2D_plot_y_axis_indexes_en.html",
                shadowOf(dialog).getNextStartedActivity().getStringExtra("url"));
        ((EditText) dialog.findViewById(R.id.plot_dlg_output_indexes)).setText("<0:1:3>");
        AppDriver.click(dialog, R.id.plot_dlg_hide_output_indexes);
        AppDriver.click(dialog, R.id.plot_dlg_plot_new);
        Intent previewIntent = shadowOf(dialog).getNextStartedActivity();
        PlotPreviewPanel preview = open(PlotPreviewPanel.class, previewIntent);
        // Regaining the window focus rebuilds the plot for the area's size and redraws it.
        View plot = ((ViewGroup) preview.findViewById(R.id.plotArea)).getChildAt(0);
        shadowOf(plot).clearWasInvalidated();
        preview.onWindowFocusChanged(true);
        assertTrue(shadowOf(plot).wasInvalidated());
        AppDriver.click(preview, R.id.sendToSheetButton);
        AppDriver.click(preview, R.id.plot_prw_back_to_ws);
        shadowOf(dialog).receiveResult(previewIntent, shadowOf(preview).getResultCode(), shadowOf(preview).getResultIntent());
        assertTrue(dialog.isFinishing());
        controller.pause().resume();

        assertEquals(2, frame.workSheet.getChildCount());
        assertTrue(((ItemWrapper) frame.workSheet.getChildAt(1)).getTargetComponent() instanceof Plot2D);
    }

    @Test
    public void decimalAccuracySetInSettingsChangesValuesAndSurvivesARestart() throws Exception {
        ActivityController<MainFrame> controller = launch();
        MainFrame frame = controller.get();
        AppDriver.enter(frame, "a = 1/3");
        ItemWrapper item = (ItemWrapper) frame.workSheet.getChildAt(0);
        int width = item.getLayoutParams().width;
        SettingsDialogPanel settings = open(SettingsDialogPanel.class, AppDriver.choose(frame, "Settings"));
        SeekBar accuracy = (SeekBar) settings.findViewById(R.id.settings_precision_adjuster);
        accuracy.setProgress(2);
        shadowOf(accuracy).getOnSeekBarChangeListener().onStopTrackingTouch(accuracy);
        AppDriver.click(settings, R.id.settings_back_button);
        controller.pause().resume();
        assertTrue(shownText(item).endsWith(" = 0.33"));
        assertTrue(item.getLayoutParams().width < width);

        // A new process starts with DataBase's own default.
        DataBase.setDecimalAccuracy(4);
        MainFrame restarted = AppDriver.start();
        AppDriver.enter(restarted, "a = 1/3");
        assertTrue(shownText((ItemWrapper) restarted.workSheet.getChildAt(0)).endsWith(" = 0.33"));
    }

    @Test
    public void settingsUnderACommaDecimalLocaleKeepAThresholdAndAnEditedTolerance() {
        MainFrame frame = AppDriver.start();
        SharedPreferences preferences = frame.getSharedPreferences("dysolve_settings", Context.MODE_PRIVATE);
        preferences.edit().putFloat("dysolve_min_scientific_threshold", 0.5F).apply();
        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY);
        try {
            ActivityController<SettingsDialogPanel> controller =
                    Robolectric.buildActivity(SettingsDialogPanel.class, AppDriver.choose(frame, "Settings")).setup();
            EditText tolerance = (EditText) controller.get().findViewById(R.id.settings_riemann_integration_tolerance_edit);
            tolerance.setText(tolerance.getText().toString().replace("E-05", "E-07"));
            controller.pause().stop().destroy();

            assertEquals(0.5F, preferences.getFloat("dysolve_min_scientific_threshold", 0), 0);
            assertEquals(1.0E-7, DataBase.getRiemannIntegralAccuracy(), 1.0E-12);
        } finally {
            Locale.setDefault(locale);
            DataBase.setScientificFormattingOptions(true, 0.001F, 10000.0F);
            DataBase.setRiemannIntegralAccuracy(1.0E-5);
        }
    }

    @Test
    public void quickGuideTurnsPagesAndShowsAtStartOnceChosen() throws Exception {
        MainFrame frame = AppDriver.start();
        assertNull(shadowOf(frame).getNextStartedActivity());
        QuickGuide guide = open(QuickGuide.class, AppDriver.choose(frame, "Quick guide"));
        AppDriver.click(guide, R.id.quick_guide_next_button);
        assertEquals("file:///android_asset/quick_guide/src/dysolve_qg_en_2.html",
                shadowOf((WebView) guide.findViewById(R.id.quick_guide_content_area)).getLastLoadedUrl());
        AppDriver.click(guide, R.id.quick_guide_show_option);
        AppDriver.click(guide, R.id.quick_guide_close_button);

        Intent atStart = shadowOf(AppDriver.start()).getNextStartedActivity();
        assertEquals(QuickGuide.class.getName(), atStart.getComponent().getClassName());
    }

    @Test
    public void infoPanelLinkOpensTheHomePage() {
        InfoPanel info = open(InfoPanel.class, AppDriver.choose(AppDriver.start(), "Info"));
        AppDriver.click(info, R.id.info_panel_link_to_homepage);
        assertEquals(Intent.ACTION_VIEW, shadowOf(info).getNextStartedActivity().getAction());
    }

    @Test
    public void feedbackBannerShowsOnceItsLaunchesAndTimeAreReached() {
        // A first launch schedules the banner: five launches and a week. The week is let pass.
        AppDriver.start().getSharedPreferences("dysolve_settings", Context.MODE_PRIVATE).edit()
                .putLong("dysolve_nextFeedbackLaunchTime", System.currentTimeMillis()).apply();
        for (int i = 1; i < 5; i++) {
            assertNull(shadowOf(AppDriver.start()).getNextStartedActivity());
        }
        FeedbackBanner banner = open(FeedbackBanner.class, shadowOf(AppDriver.start()).getNextStartedActivity());

        // Closed, it waits for five more launches and a week.
        AppDriver.click(banner, R.id.feedback_banner_main_exit);
        for (int i = 0; i < 5; i++) {
            assertNull(shadowOf(AppDriver.start()).getNextStartedActivity());
        }
    }

    @Test
    public void contextMenuRemovesAnItem() throws Exception {
        MainFrame frame = AppDriver.start();
        AppDriver.enter(frame, "a = 2");
        AppDriver.enter(frame, "b = 3");
        chooseInContextMenu(frame.workSheet.getChildAt(0), "Remove");

        assertNull(DataBase.getComponent("a"));
        assertEquals(1, frame.workSheet.getChildCount());
    }

    @Test
    public void vectorViewerFromTheContextMenuSetsAnElement() throws Exception {
        MainFrame frame = AppDriver.start();
        AppDriver.enter(frame, "v = <1,2,3>");
        chooseInContextMenu(frame.workSheet.getChildAt(0), "View elements");
        VectorContentViewer viewer = open(VectorContentViewer.class, shadowOf(frame).getNextStartedActivity());
        shadowOf((ListView) viewer.findViewById(R.id.vector_content_element_list)).performItemClick(1);
        ((EditText) viewer.findViewById(R.id.vector_content_element_edit)).setText("7");
        AppDriver.click(viewer, R.id.vector_content_element_set);

        assertArrayEquals(new double[] {1, 7, 3}, ((Vector) DataBase.getComponent("v")).getData(), 0);
    }

    @Test
    public void matrixViewerFromTheContextMenuSetsAnElement() throws Exception {
        MainFrame frame = AppDriver.start();
        AppDriver.enter(frame, "m = {1,2;3,4}");
        chooseInContextMenu(frame.workSheet.getChildAt(0), "View elements");
        MatrixContentViewer viewer = open(MatrixContentViewer.class, shadowOf(frame).getNextStartedActivity());
        ((ViewGroup) viewer.findViewById(R.id.matrix_content_element_list)).getChildAt(1).performClick();
        ((EditText) viewer.findViewById(R.id.matrix_content_element_edit)).setText("9");
        AppDriver.click(viewer, R.id.matrix_content_element_set);

        assertArrayEquals(new double[] {1, 9, 3, 4}, ((Matrix) DataBase.getComponent("m")).getData(), 0);
    }

    @Test
    public void viewersTakeAnEditedFractionUnderACommaLocale() throws Exception {
        Locale locale = Locale.getDefault();
        try {
            MainFrame frame = AppDriver.start();
            Locale.setDefault(Locale.GERMANY);
            AppDriver.enter(frame, "v = <1.5, 2>");
            AppDriver.enter(frame, "m = {1.5, 2; 3, 4}");
            chooseInContextMenu(frame.workSheet.getChildAt(0), "View elements");
            VectorContentViewer vectors = open(VectorContentViewer.class, shadowOf(frame).getNextStartedActivity());
            shadowOf((ListView) vectors.findViewById(R.id.vector_content_element_list)).performItemClick(0);
            ((EditText) vectors.findViewById(R.id.vector_content_element_edit)).append("1");
            AppDriver.click(vectors, R.id.vector_content_element_set);
            chooseInContextMenu(frame.workSheet.getChildAt(1), "View elements");
            MatrixContentViewer matrices = open(MatrixContentViewer.class, shadowOf(frame).getNextStartedActivity());
            ((ViewGroup) matrices.findViewById(R.id.matrix_content_element_list)).getChildAt(0).performClick();
            ((EditText) matrices.findViewById(R.id.matrix_content_element_edit)).append("1");
            AppDriver.click(matrices, R.id.matrix_content_element_set);

            assertArrayEquals(new double[] {1.51, 2}, ((Vector) DataBase.getComponent("v")).getData(), 0);
            assertArrayEquals(new double[] {1.51, 2, 3, 4}, ((Matrix) DataBase.getComponent("m")).getData(), 0);
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    @Config(qualifiers = "xxhdpi", fontScale = 2f)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void matrixViewerShowsOnlyDotsInCellsTooNarrowAtALargeFontScale() throws Exception {
        MainFrame frame = AppDriver.start();
        AppDriver.enter(frame, "m = {12, 3}");
        chooseInContextMenu(frame.workSheet.getChildAt(0), "View elements");
        MatrixContentViewer viewer = open(MatrixContentViewer.class, shadowOf(frame).getNextStartedActivity());
        ViewGroup cells = (ViewGroup) viewer.findViewById(R.id.matrix_content_element_list);
        assertEquals("...", ((TextView) cells.getChildAt(0)).getText().toString());
    }

    @Test
    public void matrixViewerBuildsNoCellsForMoreThan100Rows() throws Exception {
        MainFrame frame = AppDriver.start();
        AppDriver.enter(frame, "m = {" + String.join("; ", Collections.nCopies(101, "0")) + "}");
        chooseInContextMenu(frame.workSheet.getChildAt(0), "View elements");
        MatrixContentViewer viewer = open(MatrixContentViewer.class, shadowOf(frame).getNextStartedActivity());
        assertTrue(viewer.isFinishing());
        assertEquals(0, ((ViewGroup) viewer.findViewById(R.id.matrix_content_element_list)).getChildCount());
    }

    @Test
    public void upgradeStaysUnpurchasedAndDynamicDataStaysLocked() {
        ActivityController<SettingsDialogPanel> controller =
                Robolectric.buildActivity(SettingsDialogPanel.class, AppDriver.choose(AppDriver.start(), "Settings")).setup();
        SettingsDialogPanel settings = controller.get();
        AppDriver.click(settings, R.id.settings_dynamic_array_purchase_launcher);
        BillingManagementPanel store = open(BillingManagementPanel.class, shadowOf(settings).getNextStartedActivity());
        View upgrade = ((ViewGroup) store.findViewById(R.id.billing_panel_content_block)).getChildAt(0);
        assertEquals(View.VISIBLE, upgrade.findViewById(R.id.billing_item_start_purchase).getVisibility());
        upgrade.findViewById(R.id.billing_item_start_purchase).performClick();
        AppDriver.idle();
        assertFalse(BillingManager.isItemPurchased(BillingManager.FREE_UPGRADE_DYNAMIC_DATA));
        assertEquals(View.GONE, upgrade.findViewById(R.id.billing_item_available_info).getVisibility());

        AppDriver.click(store, R.id.billing_panel_back_button);
        controller.pause().resume();
        assertFalse(settings.findViewById(R.id.settings_dynamic_array_option).isEnabled());
    }
}
