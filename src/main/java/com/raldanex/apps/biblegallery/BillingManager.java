/*
 * Connects to the Play Billing library and keeps static state that decides whether ads stay on and
 * that sells the ad-removal products. The constructor stores the activity, builds the client and
 * connects. A successful first connection runs queryPurchases and querySkuDetails, whose
 * asynchronous callbacks fill the shared purchases and skuDetails lists. handlePurchases waits
 * until both the in-app and the subscription results have arrived, then stores the purchase state
 * and enables ads when nothing is owned. Purchases completed in the flow go through handlePurchase
 * and disable ads. showBuyDialog builds its price labels from the cached details and the discount
 * fields, and passes the chosen product id to launchPurchaseFlow.
 */
package com.raldanex.apps.biblegallery;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.List;

public class BillingManager {
    /**
     * Discount prices for the buy dialog. They start equal to the config prices, and showBuyDialog
     * only replaces a label when one of these is non-zero and differs from its config value.
     */
    public static float fullPrice = AppConfig.priceFull;
    public static float yearPrice = AppConfig.priceYear;
    public static float monthPrice = AppConfig.priceMonth;

    public static int discountId = 0;

    public static boolean discountNotify = false;
    /**
     * The discount window is in milliseconds since the epoch and is exclusive at both ends. With
     * discountEnd left at 0 the check now < discountEnd is false, so no discount is shown.
     */
    public static boolean discountDisabled = false;
    public static long discountStart = 0;
    public static long discountEnd = 0;

    /**
     * Shared by every method. The constructor sets it and destroy nulls it, and each entry point
     * returns early while it is null.
     */
    private static BillingClient billingClient = null;
    /**
     * Methods that need the service check this flag. When it is false they start a reconnect that
     * does not refresh and return without doing their work, so the caller must retry once the
     * connection is back.
     */
    private static boolean connected = false;

    /**
     * Most recent activity given to the constructor. It is used to launch the purchase flow and to
     * show the already-owned toast.
     */
    private static Activity activity = null;

    /**
     * Set once the in-app and the subscription purchase queries have reported. queryPurchases
     * resets both before a new round, and handlePurchases only evaluates the combined state when
     * both are true.
     */
    private static boolean inAppLoaded = false;
    private static boolean subsLoaded = false;

    private static String tag = "billingManager";

    /**
     * Purchases collected from both queries and from completed flows. It is final and is only
     * cleared in place by queryPurchases.
     */
    private static final List<Purchase> purchases = new ArrayList<>();
    /**
     * Product details from the in-app and subscription queries. Each querySkuDetails call clears
     * it, and getSkuDetails searches it.
     */
    private static List<SkuDetails> skuDetails = new ArrayList<>();
    /**
     * Response code of the most recent setup attempt. It stays -1 until a setup finishes.
     */
    private static int lastResponseCode = -1;

    /**
     * Overwrites the static client and activity, so the most recently constructed instance wins.
     * Only this first connection asks for a refresh of purchases and prices.
     */
    public BillingManager(Activity currentActivity) {
        activity = currentActivity;

        billingClient = BillingClient.newBuilder(activity)
                .setListener(purchasesUpdatedListener)
                .enablePendingPurchases()
                .build();

        startConnection(true);
    }

    /**
     * Reloads product details. If the client is not connected, the refresh is dropped and a
     * reconnect is started.
     */
    static void refreshSkuDetails() {
        querySkuDetails();
    }

    /**
     * Returns false when there is no client. When disconnected it starts a reconnect and also
     * returns false, so the subscription query is skipped for that round.
     */
    private static boolean isSubscriptionSupported() {
        if (billingClient == null) return false;

        if (!connected) {
            startConnection(false);
            return false;
        }

        BillingResult result = billingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS);
        return result.getResponseCode() == BillingClient.BillingResponseCode.OK;
    }

    /**
     * Only the constructor passes true. Reconnects started by other methods pass false, so after
     * they succeed nothing is queried again until a caller retries.
     */
    private static void startConnection(final boolean refreshAfterConnect) {
        if (billingClient == null) return;

        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult aResult) {
                // The connected flag is set before querying, because queryPurchases and
                // querySkuDetails return early while it is false.
                if(aResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    connected = true;
                    if (refreshAfterConnect) {
                        queryPurchases();
                        refreshSkuDetails();
                    }
                } else {
                    // When the first setup fails and the saved state says nothing was bought, ads
                    // are enabled here, because no purchase result will arrive on this path.
                    if (refreshAfterConnect) {
                        if (!main.appPrefs.lastPurchaseState) {
                            AdsManager.setEnabled(true);
                            AdsManager.dismissWaitAndShow();
                        }
                    }
                }
                lastResponseCode = aResult.getResponseCode();
            }

            @Override
            public void onBillingServiceDisconnected() {
                // Only clears the flag. The next call that needs the service starts the reconnect.
                connected = false;
            }
        });
    }

    /**
     * Ends the connection and drops the client only when the client reports ready.
     */
    public static void destroy() {
        Log.d(tag, "Destroying the manager.");

        if(billingClient != null && billingClient.isReady()) {
            billingClient.endConnection();
            billingClient = null;
        }
    }

    /**
     * Only logs the acknowledgement result. A failed acknowledgement is not retried here.
     */
    private static AcknowledgePurchaseResponseListener acknowledgeListener =
        new AcknowledgePurchaseResponseListener() {
            @Override
            public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                Log.e(tag,"onAcknowledgePurchaseResponse " + billingResult.getResponseCode());
            }
        };

    /**
     * Skips null, pending and already acknowledged purchases. This lets callers pass every
     * purchase from both queries and from the flow.
     */
    private static void acknowledgePurchase(Purchase purchase) {
        if (purchase == null || purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED || purchase.isAcknowledged()) return;
        AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder()
                .setPurchaseToken(purchase.getPurchaseToken())
                .build();
        billingClient.acknowledgePurchase(params, acknowledgeListener);
    }

    /**
     * Synchronized because the in-app and subscription callbacks report separately. Each batch is
     * appended to purchases and acknowledged. Only after both sources have reported is the state
     * decided: one PURCHASED entry among all is enough to store true, otherwise false is stored
     * and ads are enabled. Example: in-app returns an empty list and subs returns one PURCHASED
     * subscription. The first call only sets inAppLoaded; the second stores true and leaves ads
     * untouched.
     */
    static synchronized void handlePurchases(List<Purchase> newPurchases, String source) {
        if (source == "inapp") inAppLoaded = true;
        if (source == "subs") subsLoaded = true;

        if (newPurchases != null && !newPurchases.isEmpty()) {
            purchases.addAll(newPurchases);
        }
        for (Purchase p : newPurchases) {
            acknowledgePurchase(p);
        }

        if (inAppLoaded && subsLoaded) {
            boolean purchased = false;

            for (Purchase p : purchases) {
                if (p.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                    purchased = true;
                    break;
                }
            }

            boolean disableAD = purchased;

            main.appPrefs.lastPurchaseState = disableAD;

            if (!disableAD) {
                AdsManager.setEnabled(true);
                AdsManager.dismissWaitAndShow();
                Log.e("102500", "NOT PURCHASED - showAD");
            }
        }
    }

    /**
     * Clears the cache, then sends the in-app request and, when supported, the subscription
     * request. Both callbacks append to the same list, so the order follows whichever answers
     * first, and the list holds only part of the products until both have answered.
     */
    private static void querySkuDetails() {
        if (billingClient == null) return;

        if (!connected) {
            startConnection(false);
            return;
        }

        skuDetails.clear();

        final List<String> inapp_list = new ArrayList<>();
        inapp_list.add("biblegallery_full");
        SkuDetailsParams.Builder paramsInapp = SkuDetailsParams.newBuilder();
        paramsInapp.setSkusList(inapp_list).setType(BillingClient.SkuType.INAPP);
        billingClient.querySkuDetailsAsync(
            paramsInapp.build(),
            new SkuDetailsResponseListener() {
                @Override
                public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
                    && skuDetailsList != null) {
                        skuDetails.addAll(skuDetailsList);
                    }
                }
            }
        );

        // The subscription request is sent only when the subscriptions feature reports OK.
        if (isSubscriptionSupported()) {
            final List<String> subs_list = new ArrayList<>();
            subs_list.add("biblegallery_month");
            subs_list.add("biblegallery_year");
            SkuDetailsParams.Builder paramsSubs = SkuDetailsParams.newBuilder();
            paramsSubs.setSkusList(subs_list).setType(BillingClient.SkuType.SUBS);
            billingClient.querySkuDetailsAsync(
                paramsSubs.build(),
                new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
                                && skuDetailsList != null) {
                            skuDetails.addAll(skuDetailsList);
                        }
                    }
                }
            );
        }
    }

    /**
     * The loaded flags are reset before the null and connection checks. Even a call that returns
     * early therefore leaves handlePurchases waiting for both sources again.
     */
    public static void queryPurchases() {
        inAppLoaded = false;
        subsLoaded = false;

        if (billingClient == null) return;

        if (!connected) {
            startConnection(false);
            return;
        }

        // Cleared only when the queries are actually sent, so a call made while disconnected keeps
        // the previous list.
        purchases.clear();
        billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP,
            new PurchasesResponseListener() {
                @Override
                public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchasesList) {
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
                    && purchasesList != null) {
                        handlePurchases(purchasesList, "inapp");
                    }
                }
            }
        );

        if (isSubscriptionSupported()) {
            billingClient.queryPurchasesAsync(BillingClient.SkuType.SUBS,
                    new PurchasesResponseListener() {
                        @Override
                        public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchasesList) {
                            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
                                    && purchasesList != null) {
                                handlePurchases(purchasesList, "subs");
                            }
                        }
                    }
            );
        }
    }

    /**
     * Linear search by product id over the cache. It returns null for a null id, for an empty
     * cache, or for an id whose details have not arrived yet, for example when the dialog opens
     * before the asynchronous query has answered.
     */
    public static SkuDetails getSkuDetails(String sku) {
        SkuDetails result = null;
        if (sku == null) return result;
        if (skuDetails != null && !skuDetails.isEmpty()) {
            try {
                for (SkuDetails skuDetailsItem : skuDetails) {
                    if (sku.equals(skuDetailsItem.getSku())) {
                        result = skuDetailsItem;
                        break;
                    }
                }
            } catch (Exception ignored) {
            }
        }
        return result;
    }

    /**
     * An instance field initializer, so it already exists when the constructor body passes it to
     * the builder. A completed purchase goes to handlePurchase and an already-owned item shows a
     * toast. Every other code, including a user cancel, does nothing.
     */
    private PurchasesUpdatedListener purchasesUpdatedListener = new PurchasesUpdatedListener() {
        @Override
        public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
                && purchases != null) {
                for (Purchase purchase : purchases) {
                    handlePurchase(purchase);
                }
            } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
                Toast.makeText(activity, activity.getResources().getString(R.string.app_item_already_purchased), Toast.LENGTH_LONG).show();
            } else {
                // other response codes are ignored
            }
        }
    };

    /**
     * Acknowledges first. Only a PURCHASED purchase then stores the purchased state, is added to
     * the list and disables ads, so a pending purchase changes nothing here.
     */
    private void handlePurchase(Purchase purchase) {
        acknowledgePurchase(purchase);

        if (purchase != null && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            main.appPrefs.lastPurchaseState = true;
            purchases.add(purchase);

            AdsManager.setEnabled(false);
            AdsManager.dismissWaitAndShow();
        }
    }

    /**
     * Returns without any message when the client is missing, when disconnected (a reconnect
     * starts and the user must tap again), or when the product has no cached details.
     */
    public static void launchPurchaseFlow(String sku) {
        if (billingClient == null) return;

        if (!connected) {
            startConnection(false);
            return;
        }

        final SkuDetails details = getSkuDetails(sku);
        if (details == null) return;
        Log.e(tag, "purchaseFlowRequest");

        // The Runnable runs at once on the calling thread. The flow launches only when the
        // activity exists and is not finishing, and, on API 17 and later, is not destroyed.
        new Runnable() {
            @Override
            public void run() {
                BillingFlowParams purchaseParams = BillingFlowParams.newBuilder()
                    .setSkuDetails(details)
                    .build();

                boolean canExec = true;
                try {
                    canExec = (activity != null);
                    if (canExec) {
                        canExec = (!activity.isFinishing());
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
                            canExec = canExec && (!activity.isDestroyed());
                    }
                } catch (Exception ignored) {
                }
                if (canExec) billingClient.launchBillingFlow(activity, purchaseParams);
            }
        }.run();
    }

    /**
     * Builds and shows the ad-removal dialog with four choices. Prices come from the cached store
     * details when loaded, otherwise from AppConfig as dollar strings. Inside the discount window
     * a struck-through price followed by the discount price is shown. The buy button maps the
     * checked button to a product id and launches the purchase flow, or opens a store page for
     * another package when the single-app option is checked.
     */
    public static void showBuyDialog(final Activity activity) {
        Log.e("102500", "showBuyGoto");
        // Stored before the dialog is built, so it is recorded even when the dialog is not shown
        // at the end.
        main.appPrefs.lastShowBuyDate = System.currentTimeMillis();
        final AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);

        LayoutInflater inflater = LayoutInflater.from(activity);
        @SuppressLint("InflateParams")
        final View dialogView = inflater.inflate(R.layout.alerts_buy_goto, null);
        alertDialog.setView(dialogView);

        alertDialog.setCancelable(true);
        alertDialog.setTitle(main.appContext.getResources().getString(R.string.app_item_removeads));
        alertDialog.setInverseBackgroundForced(true);

        RadioButton disable_single_app = (RadioButton) dialogView.findViewById(R.id.disable_single_app);
        RadioButton disable_forever = (RadioButton) dialogView.findViewById(R.id.disable_forever);
        RadioButton disable_year = (RadioButton) dialogView.findViewById(R.id.disable_year);
        RadioButton disable_month = (RadioButton) dialogView.findViewById(R.id.disable_month);

        final TextView disable_forever_addon = (TextView)dialogView.findViewById(R.id.disable_forever_addon);
        final TextView disable_year_addon = (TextView)dialogView.findViewById(R.id.disable_year_addon);
        final TextView disable_month_addon = (TextView)dialogView.findViewById(R.id.disable_month_addon);
        final TextView disable_year_unsubscribe = (TextView)dialogView.findViewById(R.id.disable_year_unsubscribe);
        final TextView disable_month_unsubscribe = (TextView)dialogView.findViewById(R.id.disable_month_unsubscribe);

        Linkify.addLinks(disable_year_unsubscribe, Linkify.ALL);
        Linkify.addLinks(disable_month_unsubscribe, Linkify.ALL);

        // The same help-link markup serves both subscription options. LinkMovementMethod below
        // makes the link clickable.
        String text = "<a href='" + "http://support.google.com/googleplay/answer/7018481" + "'>"
            + activity.getResources().getString(R.string.app_item_disable_ads_unsubscribe)
            + "</a>";

        disable_year_unsubscribe.setText(Html.fromHtml(text));
        disable_year_unsubscribe.setMovementMethod(LinkMovementMethod.getInstance());
        disable_month_unsubscribe.setText(Html.fromHtml(text));
        disable_month_unsubscribe.setMovementMethod(LinkMovementMethod.getInstance());

        // These locals shadow the static discount fields. The BillingManager prefix used below is
        // what reads the statics.
        String fullPrice = "$" + AppConfig.priceFull;
        String yearPrice = "$" + AppConfig.priceYear;
        String monthPrice = "$" + AppConfig.priceMonth;

        SkuDetails details = BillingManager.getSkuDetails("biblegallery_full");
        if (details != null) fullPrice = "<b>" + details.getPrice() + "</b>";

        details = BillingManager.getSkuDetails("biblegallery_year");
        if (details != null) yearPrice = "<b>" + details.getPrice() + "</b>";

        details = BillingManager.getSkuDetails("biblegallery_month");
        if (details != null) monthPrice = "<b>" + details.getPrice() + "</b>";

        // Example: AppConfig.priceYear is 9.99 and yearPrice is set to 4.99 inside the window. The
        // year label becomes the struck-through store or config price followed by a bold $4.99. A
        // discount of 0, or one equal to the config price, leaves the label unchanged.
        if (!BillingManager.discountDisabled
            && BillingManager.discountStart < System.currentTimeMillis()
            && System.currentTimeMillis() < BillingManager.discountEnd) {
            if (BillingManager.fullPrice != 0 && BillingManager.fullPrice != AppConfig.priceFull)
                fullPrice = "<s>" + fullPrice + "</s>" + " <b>$" + Float.toString(BillingManager.fullPrice) + "</b>";

            if (BillingManager.yearPrice != 0 && BillingManager.yearPrice != AppConfig.priceYear)
                yearPrice = "<s>" + yearPrice + "</s>" + " <b>$" + Float.toString(BillingManager.yearPrice) + "</b>";

            if (BillingManager.monthPrice != 0 && BillingManager.monthPrice != AppConfig.priceMonth)
                monthPrice = "<s>" + monthPrice + "</s>" + " <b>$" + Float.toString(BillingManager.monthPrice) + "</b>";
        }

        disable_forever.setText(Html.fromHtml(
            activity.getResources().getString(R.string.app_item_disable_ads_forever)
            + " - " + fullPrice
        ));
        disable_year.setText(Html.fromHtml(
            activity.getResources().getString(R.string.app_item_disable_ads_1_year)
            + " - " + yearPrice
        ));
        disable_month.setText(Html.fromHtml(
            activity.getResources().getString(R.string.app_item_disable_ads_1_month)
            + " - " + monthPrice
        ));

        // the forever option's details are shown initially
        disable_forever_addon.setVisibility(View.VISIBLE);

        // Each option shows only its own extra text, and the subscriptions also show their
        // unsubscribe link. The single-app option hides all of them.
        disable_single_app.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                disable_forever_addon.setVisibility(View.GONE);
                disable_year_addon.setVisibility(View.GONE);
                disable_month_addon.setVisibility(View.GONE);
                disable_year_unsubscribe.setVisibility(View.GONE);
                disable_month_unsubscribe.setVisibility(View.GONE);
            }
        });
        disable_forever.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                disable_forever_addon.setVisibility(View.VISIBLE);
                disable_year_addon.setVisibility(View.GONE);
                disable_month_addon.setVisibility(View.GONE);
                disable_year_unsubscribe.setVisibility(View.GONE);
                disable_month_unsubscribe.setVisibility(View.GONE);
            }
        });
        disable_year.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                disable_forever_addon.setVisibility(View.GONE);
                disable_year_addon.setVisibility(View.VISIBLE);
                disable_month_addon.setVisibility(View.GONE);
                disable_year_unsubscribe.setVisibility(View.VISIBLE);
                disable_month_unsubscribe.setVisibility(View.GONE);
            }
        });
        disable_month.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                disable_forever_addon.setVisibility(View.GONE);
                disable_year_addon.setVisibility(View.GONE);
                disable_month_addon.setVisibility(View.VISIBLE);
                disable_year_unsubscribe.setVisibility(View.GONE);
                disable_month_unsubscribe.setVisibility(View.VISIBLE);
            }
        });

        alertDialog.setPositiveButton(main.appContext.getResources().getString(R.string.app_item_buy),
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Any checked state other than the three product buttons, including no
                    // selection (-1), opens the store page instead of a purchase.
                    RadioGroup radioGroupBuy = (RadioGroup) dialogView.findViewById(R.id.radioGroupBuy);

                    String productId = null;
                    if (radioGroupBuy.getCheckedRadioButtonId() == R.id.disable_forever) {
                        productId = "biblegallery_full";
                    } else if (radioGroupBuy.getCheckedRadioButtonId() == R.id.disable_year) {
                        productId = "biblegallery_year";
                    } else if (radioGroupBuy.getCheckedRadioButtonId() == R.id.disable_month) {
                        productId = "biblegallery_month";
                    } else {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.raldanex.apps.biblegallery.full"));
                        activity.startActivity(intent);
                        return;
                    }

                    BillingManager.launchPurchaseFlow(productId);
                }
            });

        alertDialog.setNegativeButton(R.string.app_item_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {}
        });

        AlertDialog alert = alertDialog.create();

        // Shown only from AboutActivity or while the main screen is resumed. A null reference or a
        // dead window token is caught, so no dialog appears.
        try {
            if (activity.getClass() == AboutActivity.class || main.resumed)
                alert.show();
        } catch (NullPointerException | WindowManager.BadTokenException ignored) {}
    }
}
