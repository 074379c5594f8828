/*
 * Shows a full-screen list of in-app products taken from BillingManager and lets the user start a
 * managed purchase for one of them. onCreate builds the views, creates a handler on the creating
 * thread, acts on the intent's action extra (view, or purchase with a target SKU), and only then
 * registers a listener with BillingManager; onDestroy removes that listener and has BillingManager
 * save item status. Product lists delivered to the listener are posted to the handler, which
 * rebuilds the rows. Each rebuild sets every row's purchase control from the current connection
 * state and hides the progress bar when no row reports a validation error.
 */
package com.jalrero.dysolve.session.gui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jalrero.dysolve.R;
import com.jalrero.dysolve.tools.BillingManager;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;

/** 
 * <b>Billing Manager Interface Frame</b>
 * <p> Manages access to BillingManager. Allows user to purchase managed in-app items, view product data (detailed information about available products).
 */

public class BillingManagementPanel extends Activity {
    /** Current extra action key-string */
    public static final String BILLING_ACTION = "billing_action";
    /** Current action: purchase */
    public static final String BILLING_ACTION_PURCHASE = "billing_action_purchase";
    /** Current action: view */
    public static final String BILLING_ACTION_VIEW = "billing_action_view";

    /** Current extra target key-string */
    public static final String BILLING_TARGET = "billing_target";

    /** Billing update event : product list updated */
    public static final int BILLING_EVENT_UPDATE_PRODUCT_LIST = 1; // Target thread : UI Thread

    // UI Bus
    private static Handler eventHandler;

    // Content
    private LinearLayout contentBlock;
    // Google server status info
    private TextView gpServiceStatusLabel;
    // Process indicator
    private ProgressBar taskIndicator;

    // Callbacks

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.billing_management_panel);

        // Init components
        initializeWindowComponents();

        // Setup UI Bus
        eventHandler = new BillingServiceEventHandler(this);

        // Process request
        processRequest();

        // Join data block
        linkToBillingManager();
    }

    /**
     * Detaches the listener registered in linkToBillingManager first, then asks BillingManager to
     * write item status to preferences before the activity goes away.
     */
    @Override
    protected void onDestroy() {
        // Disjoin from billing manager
        unlinkBillingManager();

        BillingManager.saveItemStatusToPreferences(this);

        super.onDestroy();
    }

    /**
     * Runs before linkToBillingManager, so the status label has not been set up from the
     * connection state yet. A missing or unrecognised action adds nothing to the list. For
     * example, an intent with billing_action set to billing_action_purchase and billing_target set
     * to a SKU fills the list and then starts that purchase. The same action without a target only
     * fills the list.
     */
    private void processRequest() {
        Intent intent = getIntent();

        String action = intent.getStringExtra(BILLING_ACTION);

        if ( action != null ) {
            switch ( action ) {
                case BILLING_ACTION_VIEW : {
                    updateProductListContent();

                    break;
                }

                case BILLING_ACTION_PURCHASE : {
                    updateProductListContent();

                    String targetSku = intent.getStringExtra(BILLING_TARGET);

                    if (targetSku != null)
                        initProductPurchaseFlow(targetSku);

                    break;
                }
            }
        }
    }

    // start purchase flow from full screen panel
    private void initProductPurchaseFlow(String skuId) {
        // Shows the bar before the purchase starts. It is hidden again by updateProductListGui
        // when no row is in error, by updateGui when no connection is in progress, or by the
        // listener's onNetworkProcessFinish.
        activateProgressBar(true);

        BillingManager.initManagedProductPurchase(this, skuId);
    }


    // Content manager

    private void updateProductListContent() {
        // Reads the item details from BillingManager synchronously. Each map describes one
        // product, using the keys that BillingItemDataBlock.init reads.
        List<HashMap<String, String>> productList =
                BillingManager.getBillingItemDetails();

        updateProductListContent(productList);
    }

    /**
     * Rebuilds the list from scratch. All old rows are removed, one full-width
     * BillingItemDataBlock is appended per map in list order, and then updateProductListGui sets
     * their controls. An empty list leaves the block empty, and because no row is then in error,
     * the progress bar is hidden.
     */
    private void updateProductListContent(List<HashMap<String, String>> productList) {
        contentBlock.removeAllViews();

        for (HashMap<String, String> itemDetails : productList) {
            BillingItemDataBlock itemDataBlock =
                    new BillingItemDataBlock(this, itemDetails);

            LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            );

            contentBlock.addView(itemDataBlock, lParams);
        }

        updateProductListGui();
    }

    // Recalculate GUI elements according to the current product data
    private void updateProductListGui() {
        // Purchasing is allowed only when no connection attempt is running and the last one
        // succeeded. The pair (in progress false, successful true) enables every row; the other
        // three combinations disable them.
        boolean isConnectionInProgress = BillingManager.isConnectionInProgress();
        boolean isConnectionSuccessful = BillingManager.isConnectionSuccessful();

        int numProducts = contentBlock.getChildCount();

        boolean areItemsValid = true;

        for (int i = 0; i < numProducts; i++) {
            View item = contentBlock.getChildAt(i);

            if ( item instanceof BillingItemDataBlock ) {
                ((BillingItemDataBlock) item).enableItemPurchase(
                        !isConnectionInProgress && isConnectionSuccessful);

                // A single row in error keeps areItemsValid false, so the bar is left in whatever
                // state it was. For example, with three rows and the second in error, a visible
                // bar stays visible after the rebuild.
                areItemsValid &= !((BillingItemDataBlock) item).onError;
            }
        }

        if ( areItemsValid )
            activateProgressBar(false); // all items are valid
    }


    // GUI

    private void initializeWindowComponents() {
        ImageButton refreshPurchaseData =
                (ImageButton) findViewById(R.id.billing_panel_purchase_refresh_button);

        refreshPurchaseData.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // updateGui and the list update can hide the progress bar, so they run
                        // before activateProgressBar(true), which keeps the bar visible during
                        // the refresh.
                        updateGui();

                        // Setup panel elements
                        updateProductListContent();
                        activateProgressBar(true);

                        // Send update request
                        BillingManager.updatePurchaseStatusAsync();
                    }
                }
        );

        gpServiceStatusLabel = (TextView) findViewById(R.id.billing_panel_google_server_state_info);
        // The server status label starts disabled and hidden. updateGui shows it only while a
        // connection is in progress or after a connection that did not succeed.
        gpServiceStatusLabel.setEnabled(false); gpServiceStatusLabel.setVisibility(View.GONE);

        // Content block
        contentBlock = (LinearLayout) findViewById(R.id.billing_panel_content_block);

        // Progress indicator is hidden initially
        taskIndicator = (ProgressBar) findViewById(R.id.billing_panel_progress_indicator);
        taskIndicator.setVisibility(View.GONE);

        // The back button calls finish(), which leads to onDestroy, where the listener is removed
        // and item status is saved.
        Button backButton = (Button) findViewById(R.id.billing_panel_back_button);
        backButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                }
        );
    }


    private void activateProgressBar(boolean isActive) {
        if ( isActive )
            taskIndicator.setVisibility(View.VISIBLE);

        else
            taskIndicator.setVisibility(View.GONE);
    }

    // BillingManager update interface

    private void linkToBillingManager() {
        // First aligns the status label and progress bar with the current connection state, then
        // registers the listener whose callbacks keep them in step afterwards.
        updateGui();

        BillingManager.setOnBillingEventListener(
                new BillingManager.BillingEventListener() {
                    @Override
                    public void onServiceConnection(boolean isConnectionSuccessful) {
                        // manage GUI elements
                        updateGui();
                    }

                    // The list is not applied here. It is wrapped in a message whose what is
                    // BILLING_EVENT_UPDATE_PRODUCT_LIST and whose obj is the list. The handler
                    // built in onCreate is bound to that thread's looper, so the rows are rebuilt
                    // there.
                    @Override
                    public void onProductDataUpdate(List<HashMap<String, String>> productList) {
                        // proxy data to the UI thread
                        Message msg = eventHandler.obtainMessage(
                                BILLING_EVENT_UPDATE_PRODUCT_LIST,
                                0,
                                0,
                                productList);

                        eventHandler.sendMessage(msg);
                    }

                    @Override
                    public void onNetworkProcessFinish() {
                        // Clears the progress bar that was set by a refresh or a purchase start.
                        activateProgressBar(false);
                    }
                }
        );
    }

    /**
     * Handles three cases. While connecting, the label shows the in-progress text and the bar is
     * shown. When not connecting and the connection failed, the label shows the unavailable text
     * and the bar is hidden. When the connection succeeded, both the label and the bar are hidden.
     */
    private void updateGui() {
        if ( BillingManager.isConnectionInProgress() ) {
            gpServiceStatusLabel.setEnabled(true);
            gpServiceStatusLabel.setVisibility(View.VISIBLE);

            gpServiceStatusLabel.setTextColor(Settings.getColor(103));
            gpServiceStatusLabel.setText(R.string.billing_panel_connection_in_progress);

            activateProgressBar(true);
        }

        else {
            // Do not notify, if connection is successful
            if ( !BillingManager.isConnectionSuccessful() ) {
                // Notification relates to network problems, or service online-status problems
                gpServiceStatusLabel.setEnabled(true);
                gpServiceStatusLabel.setVisibility(View.VISIBLE);

                gpServiceStatusLabel.setTextColor(Settings.getColor(106));
                gpServiceStatusLabel.setText(R.string.billing_panel_gp_state_unavailable);
            }

            else {
                // Turn off any notifications, because connection is successful
                gpServiceStatusLabel.setEnabled(false);
                gpServiceStatusLabel.setVisibility(View.GONE);
            }

            activateProgressBar(false);
        }
    }

    /**
     * Undoes linkToBillingManager; called from onDestroy before item status is saved.
     */
    private void unlinkBillingManager() {
        BillingManager.removeOnBillingEventListener();
    }

    // UI static bus
    private static class BillingServiceEventHandler extends Handler {
        /**
         * Holds the panel weakly, so a queued message does not keep a destroyed activity reachable
         * through this handler.
         */
        private WeakReference<BillingManagementPanel> frame;

        BillingServiceEventHandler(BillingManagementPanel frame) {
            this.frame = new WeakReference<>(frame);
        }

        /**
         * Only BILLING_EVENT_UPDATE_PRODUCT_LIST is acted on, and its obj is cast back to the list
         * sent by onProductDataUpdate. Messages with any other what value are ignored.
         */
        @Override
        public void handleMessage(Message msg) {
            BillingManagementPanel panel = frame.get();

            switch (msg.what) {
                case BILLING_EVENT_UPDATE_PRODUCT_LIST: {
                    List<HashMap<String, String>> productList =
                            (List<HashMap<String, String>>) msg.obj;

                    panel.updateProductListContent(productList);

                    break;
                }
            }
        }
    }

    /**
     * One product row. It is inflated from billing_item_data_block and filled from one detail map,
     * and its purchase label calls the outer panel's initProductPurchaseFlow with the row's SKU.
     * The outer panel reads onError directly when deciding whether to hide the progress bar.
     */
    private class BillingItemDataBlock extends LinearLayout {
        // Invariants
        private String skuId;

        // Metrics
        TextView itemAvailableLabel;
        TextView itemPurchaseLabel;

        private String itemStatus;
        private boolean onError;

        public BillingItemDataBlock(Context context, HashMap<String, String> itemDetails) {
            super(context);

            init(itemDetails);
        }

        private void init(HashMap<String, String> itemDetails) {
            // Inflates with attachToRoot false and then adds the view with explicit full-width,
            // wrap-height parameters, so the inflated root keeps the layout set here. Any key
            // missing from the map reads as null through HashMap.get.
            View dataBlock =
                    getLayoutInflater().inflate(R.layout.billing_item_data_block, this, false);

            LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            );

            addView(dataBlock, lParams);

            skuId = itemDetails.get("item_sku_name");

            // Fill block with data
            TextView itemTitle = (TextView) dataBlock.findViewById(R.id.billing_item_title);
            itemTitle.setText(itemDetails.get("item_title"));

            TextView itemPrice = (TextView) dataBlock.findViewById(R.id.billing_item_price);
            itemPrice.setText(itemDetails.get("item_price"));

            TextView itemDescription = (TextView) dataBlock.findViewById(R.id.billing_item_description);
            itemDescription.setText(itemDetails.get("item_description"));

            // The validation text is filled only when the key is present. It also marks the row as
            // in error, which keeps the purchase label hidden and blocks the panel from hiding the
            // progress bar.
            if (itemDetails.containsKey("item_validation_error")) {
                onError = true;
                TextView validationError = (TextView) dataBlock.findViewById(R.id.billing_item_validation_error);
                validationError.setText(itemDetails.get("item_validation_error"));
            }

            // Set up button
            itemAvailableLabel = (TextView) dataBlock.findViewById(R.id.billing_item_available_info);

            itemPurchaseLabel = (TextView) dataBlock.findViewById(R.id.billing_item_start_purchase);
            itemPurchaseLabel.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            initProductPurchaseFlow(skuId);
                        }
                    }
            );

            // Compared against "item_purchased" in updateItemStatusGui and disableItemPurchase, so
            // any other value counts as not purchased.
            itemStatus = itemDetails.get("item_status");
        }

        /**
         * Sets the labels from status and error. Purchased shows the available label and hides
         * purchase. Not purchased and valid shows purchase only. Not purchased and in error shows
         * neither label.
         */
        private void updateItemStatusGui() {
            if (itemStatus.equals("item_purchased")) {
                // if purchased -> 1. show as available
                itemAvailableLabel.setEnabled(true); itemAvailableLabel.setVisibility(View.VISIBLE);
                itemPurchaseLabel.setEnabled(false); itemPurchaseLabel.setVisibility(View.GONE);
            }

            else {
                // if not purchased -> 1. show buy button
                itemAvailableLabel.setEnabled(false); itemAvailableLabel.setVisibility(View.GONE);

                if ( !onError ) {
                    itemPurchaseLabel.setEnabled(true);
                    itemPurchaseLabel.setVisibility(View.VISIBLE);
                }

                else {
                    itemPurchaseLabel.setEnabled(false);
                    itemPurchaseLabel.setVisibility(View.GONE);
                }
            }
        }

        /**
         * Called by updateProductListGui on every rebuild, with true only when the connection is
         * usable.
         */
        public void enableItemPurchase(boolean isEnabled) {
            if (isEnabled ) { // connection established
                // Calculate visibility metric according to the item status
                updateItemStatusGui();
            }

            else { // Wait until connection be established
                disableItemPurchase();
            }
        }

        /**
         * While the connection is not usable, the purchase label is always hidden, but an item
         * already purchased still shows its available label.
         */
        private void disableItemPurchase() {
            // Refrain from defining this item as 'available', if it is not available yet
            if (itemStatus.equals("item_purchased")) {
                itemAvailableLabel.setEnabled(true);
                itemAvailableLabel.setVisibility(View.VISIBLE);
            }
            else {
                itemAvailableLabel.setEnabled(false);
                itemAvailableLabel.setVisibility(View.GONE);
            }

            itemPurchaseLabel.setEnabled(false);
            itemPurchaseLabel.setVisibility(View.GONE);
        }
    }
}
