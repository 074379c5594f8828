/*
 * Keeps a process-wide catalogue of in-app products for a fixed list of SKUs and merges three
 * sources into it: purchase flags cached in SharedPreferences, titles and prices from the billing
 * library, and purchase states confirmed by a server call. setupBillingService seeds the catalogue
 * from preferences, ends any earlier client, creates the single instance and connects it. A
 * successful connection then requests product details and replays the client's cached purchases.
 * Store updates, cached purchases and history results all go through handlePurchases, which
 * validates each not-yet-purchased SKU on a background thread. The shared static map is guarded by
 * synchronized accessors plus the onDataUpdate wait/notifyAll flag.
 */
package com.jalrero.dysolve.tools;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.Nullable;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.jalrero.dysolve.core.billing.BillingService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;

public class BillingManager {

    /**
     * onProductDataUpdate can be called from the worker thread started by handlePurchases, so
     * implementations must not assume the UI thread.
     */
    public interface BillingEventListener {
        void onProductDataUpdate(List<HashMap<String, String>> freemiumItemDetails);
        void onServiceConnection(boolean flag);
        void onNetworkProcessFinish();
    }

    /**
     * These strings are the SKUs sent to the store, the keys of freemiumSkuDetails and the
     * SharedPreferences keys of the cached purchase flags.
     */
    public static final String FREE_UPGRADE_DYNAMIC_DATA = "dysolve_free_upgrade_001_dynamic_data";
    public static final String FREE_UPGRADE_REMOVE_ADS = "com.jalrero.dysolve_free_upgrade_002_remove_ads";

    /**
     * Values stored under ITEM_STATUS; any SKU without an entry is reported as
     * STATUS_NOT_PURCHASED.
     */
    public static final String STATUS_PURCHASED = "item_purchased";
    private static final String STATUS_NOT_PURCHASED = "item_not_purchased";

    /**
     * Keys of the per-item maps in freemiumSkuDetails and in the copies returned by
     * getBillingItemDetails; ITEM_VALIDATION_ERROR is present only while the last server
     * validation of that SKU failed.
     */
    public static final String ITEM_SKU = "item_sku_name";
    public static final String ITEM_DESCRIPTION = "item_description";
    public static final String ITEM_TITLE = "item_title";
    public static final String ITEM_PRICE = "item_price";
    public static final String ITEM_STATUS = "item_status";
    public static final String ITEM_VALIDATION_ERROR = "item_validation_error";

    /**
     * The order of this list fixes the order of getBillingItemDetails and which SKUs are queried
     * and saved.
     */
    private static List<String> freemiumSkuIds = new ArrayList<>();
    /**
     * Set after the first load from preferences, so later setupBillingService calls keep the
     * in-memory statuses instead of reloading them.
     */
    private static boolean itemListInitialized;
    /**
     * Static so the catalogue survives when the manager instance is replaced.
     */
    private static LinkedHashMap<String, HashMap<String, String>> freemiumSkuDetails;
    private static BillingManager manager;

    static {
        freemiumSkuIds.add(FREE_UPGRADE_DYNAMIC_DATA);
        freemiumSkuIds.add(FREE_UPGRADE_REMOVE_ADS);
        //Insert other items...

        freemiumSkuDetails = new LinkedHashMap<>();
    }

    /**
     * onHandlePurchase is true while a handlePurchases thread loops, and a batch that arrives
     * meanwhile is dropped rather than queued; onPurchaseAsyncRequest blocks overlapping history
     * queries; onDataUpdate is the busy flag that every synchronized catalogue accessor waits on,
     * sets and clears.
     */
    private volatile boolean onHandlePurchase;
    private volatile boolean onPurchaseAsyncRequest;
    private volatile boolean onDataUpdate;
    /**
     * Reported by isConnectionSuccessful and isConnectionInProgress.
     */
    private boolean isConnectionSuccessful;
    private boolean onServiceConnect;
    private BillingClient mBillingClient;
    private BillingEventListener eventListener;

    /**
     * Instances are created only through setupBillingService.
     */
    private BillingManager() {

    }

    private void setupBillingClient(Context context) {
        /* BILLING CLIENT */
        mBillingClient = BillingClient.newBuilder(context).setListener(new DysolvePurchaseUpdatedListener()).build();
        // Flags are set before startConnection so isConnectionInProgress returns true until the
        // callback arrives; a non-OK setup result changes neither flag and sends no listener
        // callback.
        isConnectionSuccessful = false;
        onServiceConnect = true;
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(int resultCode) {
                // Order matters: the listener hears of the connection first, then product details
                // are requested, then cached purchases are replayed.
                if (resultCode == BillingClient.BillingResponse.OK) {
                    isConnectionSuccessful = true;
                    onServiceConnect = false;
                    if (eventListener != null) eventListener.onServiceConnection(true);
                    // Запрос на данные о продукте
                    queryAvailableItems();
                    //Загрузка данных о купленной продукции
                    updateItemStatusFromCache();
                }
            }
            @Override
            public void onBillingServiceDisconnected() {
                // A dropped connection clears both flags and reports false to the listener.
                isConnectionSuccessful = false;
                onServiceConnect = false;
                processBillingDisconnectError();
            }
        });
    }

    /**
     * Receives the results of launchBillingFlow.
     */
    private class DysolvePurchaseUpdatedListener implements PurchasesUpdatedListener {

        @Override
        public void onPurchasesUpdated(int responseCode, @Nullable List<Purchase> purchases) {
            // Response codes other than OK and USER_CANCELED are ignored without notifying the
            // listener.
            if (responseCode == BillingClient.BillingResponse.OK && purchases != null) {
                handlePurchases(purchases);
            } else if (responseCode == BillingClient.BillingResponse.USER_CANCELED && eventListener != null) {
                // Диалоговое окно запуска продуктов в billing-flow было закрыто пользователем
                eventListener.onNetworkProcessFinish();
            }
        }
    }

    /**
     * Runs on a new thread so the server call in BillingService.validateManagedPurchase does not
     * happen on the caller's thread.
     */
    private void handlePurchases(final List<Purchase> purchases) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (!onHandlePurchase) {
                    onHandlePurchase = true;
                    for (Purchase purchase : purchases) {
                        String apkPackage = purchase.getPackageName();
                        String apkSku   = purchase.getSku();
                        String token    = purchase.getPurchaseToken();
                        long purchaseTimeMsec      = purchase.getPurchaseTime();

                        // Only SKUs not yet marked purchased are validated. A SKU absent from the
                        // catalogue also reads as not purchased and is validated, but
                        // changeItemStatus then ignores it.
                        if (getItemStatus(apkSku).equals(STATUS_NOT_PURCHASED)) {
                            /* SERVER VALIDATION */
                            try {
                                BillingService.validateManagedPurchase(apkPackage, apkSku, token, purchaseTimeMsec);
                            } catch (RuntimeException exc) {
                                setItemValidationErrorMessage(apkSku, exc.getMessage());
                                continue;
                            }
                            // Success clears any earlier error before marking the item purchased;
                            // the status changes only in memory until saveItemStatusToPreferences
                            // is called.
                            removeItemValidationErrorMessage(apkSku);
                            changeItemStatus(apkSku, true);
                        }
                    }
                    onHandlePurchase = false;

                    // A snapshot is sent after every handled batch, even when no item changed.
                    if (eventListener != null) eventListener.onProductDataUpdate(getBillingItemDetails());
                }
            }
        }).start();
    }

    private void processBillingDisconnectError() {
        if (eventListener != null) eventListener.onServiceConnection(false);
    }

    /**
     * Asks for INAPP details of every catalogued SKU; on failure the placeholder titles and prices
     * from addItem stay in place.
     */
    private void queryAvailableItems() {
        if (manager != null) {
            SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
            params.setSkusList(freemiumSkuIds).setType(BillingClient.SkuType.INAPP);
            mBillingClient.querySkuDetailsAsync(params.build(),
                    new SkuDetailsResponseListener() {
                        @Override
                        public void onSkuDetailsResponse(int responseCode, List<SkuDetails> skuDetailsList) {
                            if (responseCode == BillingClient.BillingResponse.OK
                                    && skuDetailsList != null) {
                                updateItemData(skuDetailsList);
                                if (eventListener != null) eventListener.onProductDataUpdate(getBillingItemDetails());
                            }
                        }
                    });
        }
    }

    /**
     * Only SKUs already in the catalogue are updated, and details for other SKUs are ignored;
     * status and validation error are left untouched.
     */
    private synchronized void updateItemData(List<SkuDetails> skuDetailsList) {
        while (onDataUpdate) try { wait(); } catch (InterruptedException e) { /* Nothing */ }
        onDataUpdate = true;

        //Обновление информации о продуктах
        for (String sku : freemiumSkuDetails.keySet()) {
            HashMap<String, String> itemData;
            for (SkuDetails details : skuDetailsList) {
                if (details.getSku().equals(sku)) {
                    itemData = freemiumSkuDetails.get(sku);
                    itemData.put(ITEM_TITLE, details.getTitle());
                    itemData.put(ITEM_DESCRIPTION, details.getDescription());
                    itemData.put(ITEM_PRICE, details.getPrice());
                    break;
                }
            }
        }
        onDataUpdate = false;
        notifyAll();
    }

    /**
     * Static and run only on the first call: SKUs never stored in preferences are written as
     * false, and the others are loaded with their saved flag.
     */
    private static void setupDefaultItemData(Context context) {
        if (!itemListInitialized) {
            SharedPreferences sPref = context.getSharedPreferences("dysolve_settings", Context.MODE_PRIVATE);
            boolean isItemPurchased;
            SharedPreferences.Editor editorSPref = sPref.edit();
            for (String sku : freemiumSkuIds) {
                if (!sPref.contains(sku)) {
                    editorSPref.putBoolean(sku, false);
                    addItem(sku, null, null, null, false);
                } else {
                    isItemPurchased = sPref.getBoolean(sku, false);
                    addItem(sku, null, null, null, isItemPurchased);
                }
            }
            // apply writes the new false entries in the background.
            editorSPref.apply();
            itemListInitialized = true;
        }
    }

    /**
     * Missing title, description or price get placeholder text, and the new map replaces any
     * existing entry for the SKU.
     */
    private static void addItem(String sku, String title, String desc, String price, boolean isPurchased) {
        HashMap<String, String> itemData = new HashMap<>();
        if (title != null) {
            itemData.put(ITEM_TITLE, title);
        } else {
            // Если связь с сервером отсутствует и отсутствует само соединение с сервером, то выведем стандартное имя из самого sku
            // (слова после четвертого разделителя "_")
            String tokens[] = sku.split("_");
            // The default title is the words after the fourth "_". For example,
            // "dysolve_free_upgrade_001_dynamic_data" becomes "Dynamic data" and
            // "com.jalrero.dysolve_free_upgrade_002_remove_ads" becomes "Remove ads". With
            // four or fewer parts the title is "Unknown item".
            if (tokens.length > 4) {
                String[] words = new String[tokens.length - 4];
                System.arraycopy(tokens, 4, words, 0, words.length);
                StringBuilder name = new StringBuilder();
                String word;
                for (int i = 0; i < words.length; i++) {
                    word = words[i];
                    if (i == 0)
                        word = word.substring(0, 1).toUpperCase() + word.substring(1, word.length());
                    name.append(word);
                    if (i != words.length - 1)
                        name.append(" ");
                }
                itemData.put(ITEM_TITLE, name.toString());
            } else {
                itemData.put(ITEM_TITLE, "Unknown item");
            }
        }

        if (desc != null) {
            itemData.put(ITEM_DESCRIPTION, desc);
        } else {
            itemData.put(ITEM_DESCRIPTION, "Description not available.");
        }
        if (price != null) {
            itemData.put(ITEM_PRICE, price);
        } else {
            // Placeholder shown until querySkuDetailsAsync supplies the store price.
            itemData.put(ITEM_PRICE, "Price: ..."); //Заглушка
        }
        itemData.put(ITEM_STATUS, isPurchased ? STATUS_PURCHASED : STATUS_NOT_PURCHASED);

        freemiumSkuDetails.put(sku, itemData);
    }

    /**
     * Reads only the in-memory status, so it returns false before setupBillingService, even if
     * preferences hold true.
     */
    public static boolean isItemPurchased(String sku) {
        return manager != null && manager.getItemStatus(sku).equals(STATUS_PURCHASED);
    }

    /**
     * An unknown SKU reads as STATUS_NOT_PURCHASED.
     */
    private synchronized String getItemStatus(String sku) {
        while (onDataUpdate) try { wait(); } catch (InterruptedException e) { /* Nothing */ }
        onDataUpdate = true;
        String itemStatus = (freemiumSkuDetails.containsKey(sku)) ? freemiumSkuDetails.get(sku).get(ITEM_STATUS) : STATUS_NOT_PURCHASED;
        onDataUpdate = false;
        notifyAll();
        return itemStatus;
    }

    /**
     * Unknown SKUs are ignored. A null exception message is stored as a null value, and the key
     * still counts as present in getBillingItemDetails.
     */
    private synchronized void setItemValidationErrorMessage(String sku, String error) {
        while (onDataUpdate) try { wait(); } catch (InterruptedException e) { /* Nothing */ }
        onDataUpdate = true;
        if (freemiumSkuDetails.containsKey(sku)) {
            freemiumSkuDetails.get(sku).put(ITEM_VALIDATION_ERROR, error);
        }
        onDataUpdate = false;
        notifyAll();
    }

    private synchronized void removeItemValidationErrorMessage(String sku) {
        while (onDataUpdate) try { wait(); } catch (InterruptedException e) { /* Nothing */ }
        onDataUpdate = true;
        HashMap<String, String> itemData;
        if (freemiumSkuDetails.containsKey(sku)) {
            itemData = freemiumSkuDetails.get(sku);
            if (itemData.containsKey(ITEM_VALIDATION_ERROR)) {
                itemData.remove(ITEM_VALIDATION_ERROR);
            }
        }
        onDataUpdate = false;
        notifyAll();
    }

    /**
     * queryPurchases returns its result synchronously from the client; the list is then validated
     * like a new purchase.
     */
    private void updateItemStatusFromCache() {
        Purchase.PurchasesResult purchasesResult = mBillingClient.queryPurchases(BillingClient.SkuType.INAPP);
        List<Purchase> purchasesList = purchasesResult.getPurchasesList();
        if (purchasesList != null) {
            handlePurchases(purchasesList);
        }
    }

    /**
     * A call made while a history query is outstanding is ignored until its callback clears the
     * flag. On success, the result reaches the listener through onProductDataUpdate from
     * handlePurchases; any other outcome gives onNetworkProcessFinish.
     */
    public static void updatePurchaseStatusAsync() {
        if (manager != null && !manager.onPurchaseAsyncRequest) {
            manager.onPurchaseAsyncRequest = true;
            manager.mBillingClient.queryPurchaseHistoryAsync(BillingClient.SkuType.INAPP,
                    new PurchaseHistoryResponseListener() {
                        @Override
                        public void onPurchaseHistoryResponse(int responseCode,
                                                              List<Purchase> purchasesList) {
                            if (responseCode == BillingClient.BillingResponse.OK
                                    && purchasesList != null) {
                                manager.handlePurchases(purchasesList);
                            } else {
                                if (manager.eventListener != null) manager.eventListener.onNetworkProcessFinish();
                            }
                            manager.onPurchaseAsyncRequest = false;
                        }
                    });
        }
    }

    /**
     * The only place a purchased flag is written to preferences, so statuses confirmed by
     * handlePurchases persist only once this is called; SKUs missing from the catalogue are
     * skipped.
     */
    public static void saveItemStatusToPreferences(Context context) {
        SharedPreferences sPref = context.getSharedPreferences("dysolve_settings", Context.MODE_PRIVATE);
        SharedPreferences.Editor editorSPref = sPref.edit();
        boolean isItemPurchased;
        for (String sku : freemiumSkuIds) {
            if (freemiumSkuDetails.containsKey(sku)) {
                isItemPurchased = freemiumSkuDetails.get(sku).get(ITEM_STATUS).equals(STATUS_PURCHASED);
                editorSPref.putBoolean(sku, isItemPurchased);
            }
        }
        editorSPref.apply();
    }

    /**
     * Does nothing before setupBillingService or for a SKU that is not in the catalogue.
     */
    private synchronized void changeItemStatus(String sku, boolean isItemPurchased) {
        if (manager != null) {
            while (onDataUpdate) try { wait(); } catch (InterruptedException e) { /* Nothing */ }
            onDataUpdate = true;
            if (freemiumSkuDetails.containsKey(sku)) {
                String itemStatus = (isItemPurchased) ? STATUS_PURCHASED : STATUS_NOT_PURCHASED;
                freemiumSkuDetails.get(sku).put(ITEM_STATUS, itemStatus);
            }
            onDataUpdate = false;
            notifyAll();
        }
    }

    /**
     * True from setupBillingClient until the connection callback reports success or a disconnect.
     */
    public static boolean isConnectionInProgress() {
        return (manager != null && manager.onServiceConnect);
    }

    public static boolean isConnectionSuccessful() {
        return (manager != null && manager.isConnectionSuccessful);
    }

    /**
     * Returns new maps, so callers cannot change the catalogue through them, ordered as in
     * freemiumSkuIds; SKUs not yet loaded are left out, giving an empty list before
     * setupBillingService.
     */
    public static List<HashMap<String, String>> getBillingItemDetails() {
        List<HashMap<String, String>> itemList = new LinkedList<>();
        HashMap<String, String> details;
        HashMap<String, String> data;
        for (String sku : freemiumSkuIds) {
            if (freemiumSkuDetails.containsKey(sku)) {
                data = freemiumSkuDetails.get(sku);
                details = new HashMap<>();
                details.put(ITEM_SKU, sku);
                details.put(ITEM_TITLE, data.get(ITEM_TITLE));
                details.put(ITEM_DESCRIPTION, data.get(ITEM_DESCRIPTION));
                details.put(ITEM_PRICE, data.get(ITEM_PRICE));
                details.put(ITEM_STATUS, data.get(ITEM_STATUS));
                if (data.containsKey(ITEM_VALIDATION_ERROR)) {
                    details.put(ITEM_VALIDATION_ERROR, data.get(ITEM_VALIDATION_ERROR));
                }
                itemList.add(details);
            }
        }
        return itemList;
    }

    /**
     * Инициализация покупки продукта
     * @param sku - имя продукта.
     *            Строка должна в полном объеме идентична введенному имени в административной панели
     */
    public static void initManagedProductPurchase(Activity activity, String sku) {
        // Already purchased SKUs do not open the purchase dialog; the outcome arrives in
        // DysolvePurchaseUpdatedListener.
        if (manager != null && !isItemPurchased(sku)) {
            BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                    .setSku(sku).setType(BillingClient.SkuType.INAPP)
                    .build();
            manager.mBillingClient.launchBillingFlow(activity, flowParams);
        }
    }

    /**
     * Seeds catalogue data before replacing the instance. The new manager starts without a
     * listener, so setOnBillingEventListener must be called after this.
     */
    public static void setupBillingService(Context context) {
        setupDefaultItemData(context);
        closeBillingService();
        manager = new BillingManager();
        manager.setupBillingClient(context);
    }

    public static void setOnBillingEventListener(BillingEventListener eventListener) {
        // Has no effect before setupBillingService, because there is no instance to hold the
        // listener.
        if (manager != null) manager.eventListener = eventListener;
    }

    public static void removeOnBillingEventListener() {
        if (manager != null) manager.eventListener = null;
    }

    /**
     * Any exception from endConnection is swallowed, and the manager reference is kept, so the
     * static getters still see its last flags.
     */
    public static void closeBillingService() {
        if (manager != null) {
            try {
                manager.mBillingClient.endConnection();
            } catch (Exception e) {
                /* Nothing */
            }
        }
    }
}
