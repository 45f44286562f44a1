/*
 * Drives a purchase screen that shows store prices for a one-time upgrade, a lifetime item and
 * monthly and yearly subscriptions, and offers license-key activation in a slide-up panel.
 * onCreate binds views and shows any saved license details. It starts the billing client only when
 * the installer checks pass, and it always wires the license panel. initBilling queries product
 * details asynchronously and binds price labels and click handlers to them. purchaseItem launches
 * the store flow, and the purchases listener records the results in tinyDB and sets the pro flag.
 * The license panel moves between the enter, loading, register, summary, validate and error views
 * as LicenseActivation calls back through the ResponseListener methods here.
 */
package com.renneza.guardproject.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.content.ContextCompat;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.android.volley.toolbox.Volley;
import com.renneza.deepdetective.DeepDetective;
import com.renneza.deepdetective.cloud.Cloud;
import com.renneza.guardproject.CheckActivity;
import com.renneza.guardproject.R;
import com.renneza.guardproject.utility.CustomDialog;
import com.renneza.guardproject.utility.LicenseActivation;
import com.renneza.guardproject.utility.Utility;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityInApp extends CheckActivity implements LicenseActivation.ResponseListener {
    //In-App Purchase
    private static final String BILLING_PURCHASE_TYPE_INAPP = "inapp";
    /**
     * Product types passed to SkuDetailsParams: "inapp" for the upgrade and lifetime items, "subs"
     * for the month and year plans.
     */
    private static final String BILLING_PURCHASE_TYPE_SUBS = "subs";
    private static final int BILLING_REQUEST_CODE = 1001;
    /**
     * These equal the billing library's OK (0) and ITEM_ALREADY_OWNED (7) response codes and are
     * compared directly with getResponseCode().
     */
    private static final int BILLING_RESPONSE_RESULT_OK = 0;
    private static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;

    /**
     * Filled once by the static block below with exactly 36 characters.
     */
    private static final char[] symbols = new char[36];

    // Digits 0-9 followed by the letters a-z
    static {
        for (int i = 0; i < 10; i++) {
            symbols[i] = (char) ('0' + i);
        }
        for (int i = 10; i < 36; i++) {
            symbols[i] = (char) ('a' + i - 10);
        }
    }

    /**
     * Purchase rows. Their clickability and click handlers are set only after product details
     * arrive, or are cleared by disableButton when billing fails.
     */
    RelativeLayout mBuyInApp, mBuySubM, mBuySubY, mBuySubL, mTrial;
    TextView mBuyPrice, mMPrice, mYPrice, mLPrice, mLDiscount, mYDiscount;
    private TextView mBuySubMTitle, mM1Discount;
    BillingClient billingClient;

    //Variables
    private View enter, loading, register, summary, error, validate;
    private Button notUser;
    private TextView sfirstName, slastName, semail, sduration, slicense, sactivations, serror, savedfirstName, savedlastName, savedemail, savedduration, savedlicense;
    private SlidingUpPanelLayout slidingLayout;

    /**
     * License panel inputs; reset clears every one of them.
     */
    private AppCompatEditText editText, firstName, lastName, email, company, validateMail;

    private LicenseActivation licenseActivation;

    private HashMap<String, String> currentRequest = new HashMap<>();

    /**
     * Makes a purchase row inert: no clicks, no focus and no listener. If a price label is given,
     * it shows the receive_price text. The billing error path uses this for the trial row (without
     * a label) and for the three plan rows.
     */
    final void disableButton(@NonNull RelativeLayout button, @Nullable TextView price) {
        button.setClickable(false);
        button.setFocusable(false);
        if (price != null) price.setText(getString(R.string.receive_price));
        button.setOnClickListener(null);
    }

    /**
     * Percent saved going from price "from" to price "to". Example: a monthly price of 4.99 gives
     * from = 59.88 for twelve months; a yearly price of 39.99 gives (59.88 - 39.99) * 100 / 59.88
     * ≈ 33.2, which is shown as "- 33%" after rounding.
     */
    final double discountedPrice(double from, double to) {
        return ((from - to) * 100) / from;
    }

    /**
     * The acknowledgement result is ignored; entitlement is stored in the purchases listener
     * without waiting for this callback.
     */
    AcknowledgePurchaseResponseListener acknowledgePurchaseResponseListener = new AcknowledgePurchaseResponseListener() {
        @Override
        public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
        }
    };

    /**
     * Returns the activity itself so anonymous listeners can pass a Context without writing
     * ActivityInApp.this.
     */
    final Context getContext() {
        return this;
    }

    /**
     * Reads the stored subscription tier. Any exception while reading falls back to
     * Subscription.None.
     */
    final Subscription getCurrentSub() {
        Subscription current;
        try {
            current = tinyDB.getObject("dd_live_subscription", Subscription.class);
        } catch (Exception e) {
            current = Subscription.None;
        }
        return current;
    }

    /**
     * Builds the billing client with a purchases listener, then connects. All price labels and
     * purchase click handlers are set inside the connection callback, so none exist until setup
     * succeeds.
     */
    private void initBilling() {
        billingClient = BillingClient.newBuilder(this)
                .setListener(new PurchasesUpdatedListener() {
                    @Override
                    public void onPurchasesUpdated(BillingResult billingResult, @Nullable List<Purchase> purchases) {
                        // OK applies the results, ITEM_ALREADY_OWNED re-runs checkProfessional,
                        // and any other code is ignored.
                        int response = billingResult.getResponseCode();
                        if (response == BILLING_RESPONSE_RESULT_OK) {
                            if (purchases != null) {
                                // Set to true if any purchase in the batch is still pending, which
                                // switches the dialog to the pending message.
                                boolean hasProcess = false;
                                for (Purchase purchase : purchases) {
                                    int state = purchase.getPurchaseState();
                                    if (state == Purchase.PurchaseState.PURCHASED) {
                                        // Grant entitlement to the user
                                        if (!purchase.isAcknowledged()) {
                                            // Each unacknowledged purchase is acknowledged here.
                                            // The entitlement below is stored at once, before the
                                            // acknowledgement result arrives.
                                            AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                                                    .setPurchaseToken(purchase.getPurchaseToken())
                                                    .build();
                                            billingClient.acknowledgePurchase(acknowledgePurchaseParams, acknowledgePurchaseResponseListener);
                                        }

                                        // The SKU decides what is stored. The upgrade sets the app
                                        // version to PRO and appends " Pro" to the app name.
                                        // Month, year and lifetime store their tier under
                                        // dd_live_subscription, set the pro flag and reload cloud
                                        // entries. Only the year plan also clears the trial flag.
                                        if (purchase.getSku().equals(getSkuUpgrade(ActivityInApp.this))) {
                                            tinyDB.putObject(Settings.getCurrentAppVersion(ActivityInApp.this), Version.PRO);
                                            tinyDB.putString(Settings.getCurrentAppName(ActivityInApp.this), getAppName(ActivityInApp.this) + " Pro");
                                        } else if (purchase.getSku().equals(getSkuMonth(ActivityInApp.this))) {
                                            tinyDB.putObject("dd_live_subscription", Subscription.Month);
                                            DeepDetective.getInstance().isProUser = true;
                                            Cloud.loadEntries(getContext(), false, null);
                                        } else if (purchase.getSku().equals(getSkuYear(ActivityInApp.this))) {
                                            tinyDB.putObject("dd_live_subscription", Subscription.Year);
                                            tinyDB.putBoolean("trial", false);
                                            DeepDetective.getInstance().isProUser = true;
                                            Cloud.loadEntries(getContext(), false, null);
                                        } else if (purchase.getSku().equals(getSkuLifetime(ActivityInApp.this))) {
                                            tinyDB.putObject("dd_live_subscription", Subscription.Lifetime);
                                            DeepDetective.getInstance().isProUser = true;
                                            Cloud.loadEntries(getContext(), false, null);
                                        }
                                    } else if (state == Purchase.PurchaseState.PENDING) {
                                        hasProcess = true;
                                    }
                                }
                                // One dialog is shown per update batch, not per purchase. A null
                                // or empty list falls back to checkProfessional instead.
                                if (!purchases.isEmpty()) {
                                    new CustomDialog(ActivityInApp.this)
                                            .setTitle(R.string.dialog_inapp_title)
                                            .setMessage(hasProcess ? R.string.dialog_inapp_desc_pending : R.string.dialog_inapp_desc)
                                            .setPositiveButton(R.string.close, null)
                                            .show();
                                } else checkProfessional(ActivityInApp.this, null);
                            } else checkProfessional(ActivityInApp.this, null);
                        } else if (response == BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED) {
                            checkProfessional(ActivityInApp.this, null);
                        }
                    }
                }).enablePendingPurchases().build();
        // A failed setup, or a later disconnect, goes to onError below.
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingSetupResult) {
                if (billingSetupResult.getResponseCode() == BILLING_RESPONSE_RESULT_OK) {
                    // Captured once per setup so that both query callbacks compare against the
                    // same tier and pro state.
                    final Subscription subscription = getCurrentSub();
                    final boolean hasPro = CheckActivity.hasPro(getContext());

                    // Queries of products
                    {
                        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                        // Upgrade and lifetime are one-time products and are queried together in
                        // one request.
                        List<String> skuList = Arrays.asList(getSkuUpgrade(getContext()), getSkuLifetime(getContext()));
                        params.setSkusList(new ArrayList<>(skuList)).setType(BILLING_PURCHASE_TYPE_INAPP);
                        billingClient.querySkuDetailsAsync(params.build(), new SkuDetailsResponseListener() {
                            @Override
                            public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> list) {
                                // Each returned item binds its own label and handler. Because
                                // details is final, each listener launches exactly that product.
                                if (list != null && !list.isEmpty())
                                    for (final SkuDetails details : list) {
                                        if (details.getSku().equals(getSkuUpgrade(getContext()))) {
                                            // If the upgrade is owned, the row is not clickable
                                            // and the label shows already-owned at size 16;
                                            // otherwise it shows the price at size 20.
                                            mBuyInApp.setClickable(!hasPro);

                                            mBuyPrice.setText(hasPro ? getString(R.string.inApp_alreadyOwned) : details.getPrice());
                                            mBuyPrice.setTextSize(hasPro ? 16 : 20);

                                            mBuyInApp.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    purchaseItem(details);
                                                }
                                            });
                                        } else if (details.getSku().equals(getSkuLifetime(getContext()))) {
                                            // The lifetime row always shows the unlimited badge.
                                            // Its label shows already-owned only for the Lifetime
                                            // tier.
                                            mLDiscount.setText(getString(R.string.inApp_subs_unlimited));
                                            mLDiscount.setVisibility(View.VISIBLE);
                                            mBuySubL.setClickable(subscription != Subscription.None);

                                            mLPrice.setText(subscription == Subscription.Lifetime ? getString(R.string.inApp_alreadyOwned) : details.getPrice());
                                            mLPrice.setTextSize(subscription == Subscription.Lifetime ? 16 : 20);

                                            mBuySubL.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    purchaseItem(details);
                                                }
                                            });
                                        }
                                    }
                                else {
                                    // When no details are returned, each label shows already-owned
                                    // if that item is held and the error text otherwise; no click
                                    // handler is attached.
                                    mBuyPrice.setText(hasPro ? R.string.inApp_alreadyOwned : R.string.error_occurred);
                                    mLPrice.setText(subscription == Subscription.Lifetime ? R.string.inApp_alreadyOwned : R.string.error_occurred);
                                }
                            }
                        });
                    }
                    {
                        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                        // Monthly and yearly plans are queried as subscriptions in a second,
                        // independent request.
                        List<String> skuList = Arrays.asList(getSkuMonth(getContext()), getSkuYear(getContext()));
                        params.setSkusList(new ArrayList<>(skuList)).setType(BILLING_PURCHASE_TYPE_SUBS);
                        billingClient.querySkuDetailsAsync(params.build(), new SkuDetailsResponseListener() {
                            @Override
                            public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> list) {
                                if (list != null && !list.isEmpty()) {
                                    // Numeric parts of the two prices, kept for the yearly
                                    // discount after the loop. They stay empty if either product
                                    // is missing, which skips the discount.
                                    String mPrice = "";
                                    String yPrice = "";
                                    for (final SkuDetails details : list) {
                                        if (details.getSku().equals(getSkuMonth(getContext()))) {
                                            // Keeps only digits and dots, for example "$4.99"
                                            // becomes "4.99", so parseDouble can read it.
                                            mPrice = details.getPrice().replaceAll("[^\\d.]", "");
                                            mBuySubM.setClickable(subscription != Subscription.None);

                                            mMPrice.setText(subscription == Subscription.Month ? getString(R.string.inApp_alreadyOwned) : details.getPrice());
                                            mMPrice.setTextSize(subscription == Subscription.Month ? 16 : 20);

                                            mBuySubM.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    // Month and year purchases first go through
                                                    // showCancelHint.
                                                    showCancelHint(details);
                                                }
                                            });
                                        } else if (details.getSku().equals(getSkuYear(getContext()))) {
                                            yPrice = details.getPrice().replaceAll("[^\\d.]", "");
                                            mTrial.setClickable(subscription != Subscription.None);
                                            mBuySubY.setClickable(subscription != Subscription.None);

                                            mYPrice.setText(subscription == Subscription.Year ? getString(R.string.inApp_alreadyOwned) : details.getPrice());
                                            mYPrice.setTextSize(subscription == Subscription.Year ? 16 : 20);

                                            // The trial row is shown only while the stored tier is
                                            // None; its click goes through showHint.
                                            mTrial.setVisibility(subscription != Subscription.None ? View.GONE : View.VISIBLE);

                                            mTrial.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    showHint(details);
                                                }
                                            });

                                            mBuySubY.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    showCancelHint(details);
                                                }
                                            });
                                        }
                                    }
                                    // Computes the yearly plan's discount against twelve monthly
                                    // payments and shows it unless the year plan is held. A parse
                                    // failure leaves the label unchanged.
                                    try {
                                        if (!mPrice.isEmpty() && !yPrice.isEmpty()) {
                                            double m = Double.parseDouble(mPrice);
                                            double y = Double.parseDouble(yPrice);
                                            if (subscription != Subscription.Year) {
                                                mYDiscount.setText("- " + Math.round(discountedPrice(m * 12, y)) + "%");
                                                mYDiscount.setVisibility(View.VISIBLE);
                                            }
                                        }
                                    } catch (Exception ignored) {
                                    }
                                } else {
                                    mMPrice.setText(subscription == Subscription.Month ? R.string.inApp_alreadyOwned : R.string.error_occurred);
                                    mYPrice.setText(subscription == Subscription.Year ? R.string.inApp_alreadyOwned : R.string.error_occurred);
                                }
                            }
                        });
                    }
                } else onError();
            }

            @Override
            public void onBillingServiceDisconnected() {
                onError();
            }

            // Closes the connection and disables the trial and plan rows, then overwrites each
            // plan label with already-owned or error text based on the stored tier. The upgrade
            // row is not touched here.
            private void onError() {
                billingClient.endConnection();
                disableButton(mTrial, null);
                disableButton(mBuySubM, mMPrice);
                disableButton(mBuySubY, mYPrice);
                disableButton(mBuySubL, mLPrice);
                Subscription subscription = getCurrentSub();
                mMPrice.setText(subscription == Subscription.Month ? R.string.inApp_alreadyOwned : R.string.error_occurred);
                mYPrice.setText(subscription == Subscription.Year ? R.string.inApp_alreadyOwned : R.string.error_occurred);
                mLPrice.setText(subscription == Subscription.Lifetime ? R.string.inApp_alreadyOwned : R.string.error_occurred);
            }
        });
    }

    /**
     * Shows the cancellation note before a subscription purchase until the user confirms it once;
     * after that, the purchase launches directly. Cancelling the dialog keeps the flag set, so the
     * note appears again next time.
     */
    final void showCancelHint(final SkuDetails details) {
        if (tinyDB.getBoolean("hint_cancel_sub", true))
            new CustomDialog(ActivityInApp.this)
                    .setTitle(getString(R.string.note))
                    .setMessage(getString(R.string.cancel_desc))
                    .setPositiveButton(R.string.buy,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    tinyDB.putBoolean("hint_cancel_sub", false);
                                    purchaseItem(details);
                                }
                            })
                    .setNegativeButton(android.R.string.cancel, null).show();
        else purchaseItem(details);
    }

    /**
     * Shows the trial note, where OK launches the purchase. Returns false when the dialog was
     * shown and true otherwise.
     */
    final boolean showHint(final SkuDetails details) {
        if (tinyDB.getBoolean("hint_trial", true)) {
            new CustomDialog(ActivityInApp.this)
                    .setTitle(getString(R.string.note))
                    .setMessage(getString(R.string.trial_desc))
                    .setPositiveButton(android.R.string.ok,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    purchaseItem(details);
                                }
                            })
                    .setNegativeButton(android.R.string.cancel, null).show();
            return false;
        } else return true;
    }

    /**
     * Binds the license panel views and creates LicenseActivation with a Volley queue and this
     * activity as the listener. Each action button hides its step and shows loading; the result
     * arrives through the ResponseListener methods below.
     */
    private void initLicense() {
        notUser = findViewById(R.id.notUser);
        editText = findViewById(R.id.editText);
        firstName = findViewById(R.id.firstName);
        lastName = findViewById(R.id.lastName);
        email = findViewById(R.id.mail);
        company = findViewById(R.id.company);
        enter = findViewById(R.id.enter);
        loading = findViewById(R.id.loading);
        register = findViewById(R.id.register);
        summary = findViewById(R.id.summary);
        sfirstName = findViewById(R.id.s_firstName);
        slastName = findViewById(R.id.s_lastName);
        semail = findViewById(R.id.s_mail);
        sduration = findViewById(R.id.s_duration);
        slicense = findViewById(R.id.s_license);
        sactivations = findViewById(R.id.s_activations);
        serror = findViewById(R.id.s_error);
        error = findViewById(R.id.error);
        validateMail = findViewById(R.id.validateMail);
        validate = findViewById(R.id.validate);

        slidingLayout = findViewById(R.id.sliding_layout);
        // Dragging is disabled, so the panel opens and closes only through these buttons and
        // onBackPressed.
        slidingLayout.setTouchEnabled(false);

        licenseActivation = new LicenseActivation(this, Volley.newRequestQueue(this), this);

        findViewById(R.id.licenseKey).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears the inputs and returns to the enter step, then sets the panel to
                // collapsed and then to expanded.
                reset();
                slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
                slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
            }
        });

        findViewById(R.id.activate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A blank or whitespace-only key is ignored; the trimmed key is sent.
                if (!editText.getText().toString().trim().isEmpty()) {
                    Utility.AnimUtility.hide(enter, 200, false);
                    Utility.AnimUtility.show(loading, 200);
                    licenseActivation.activate(editText.getText().toString().trim());
                }
            }
        });

        findViewById(R.id.registerButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // First name, last name and mail must be non-blank, while company may be empty.
                // The mail is sent lowercased.
                if (!firstName.getText().toString().trim().isEmpty() &&
                        !lastName.getText().toString().trim().isEmpty() &&
                        !email.getText().toString().trim().isEmpty()) {
                    Utility.AnimUtility.hide(register, 200, false);
                    Utility.AnimUtility.show(loading, 200);
                    licenseActivation.register(firstName.getText().toString().trim(),
                            lastName.getText().toString().trim(),
                            email.getText().toString().trim().toLowerCase(),
                            company.getText().toString().trim());
                }
            }
        });

        // Leaves the summary for the registration form.
        notUser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utility.AnimUtility.hide(summary, 200, false);
                registerUser();
            }
        });

        findViewById(R.id.activateButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utility.AnimUtility.hide(summary, 200, false);
                Utility.AnimUtility.show(loading, 200);
                // Confirms the shown license; the outcome comes back as licenseSuccess or error.
                licenseActivation.accept();
            }
        });

        findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                reset();
                slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
            }
        });

        findViewById(R.id.validateButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A blank address is ignored. For a non-blank one, the request is sent before the
                // validate step is swapped for loading.
                if (!validateMail.getText().toString().trim().isEmpty()) {
                    licenseActivation.valid(validateMail.getText().toString().trim());
                    Utility.AnimUtility.hide(validate, 200, false);
                    Utility.AnimUtility.show(loading, 200);
                }
            }
        });

        findViewById(R.id.buy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Languages other than en, de and es fall back to en, which is substituted
                    // into the shop address. Any failure to start the view, such as having no
                    // browser, shows a toast.
                    String language = ActivityInApp.this.language.getCurrentLanguage();
                    if (!language.equals("en") && !language.equals("de") && !language.equals("es"))
                        language = "en";
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.store.example/en/shop".replace("en", language))));
                } catch (Throwable t) {
                    Toast.makeText(ActivityInApp.this, getString(R.string.no_browser), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Listener callback: swaps the loading view for the registration form.
     */
    @Override
    public void registerUser() {
        Utility.AnimUtility.hide(loading, 200, false);
        Utility.AnimUtility.show(register, 200);
    }

    /**
     * Maps each failure reason to a message, then swaps loading for the error view. Any reason not
     * listed gets the generic in-app error.
     */
    @Override
    public void error(LicenseActivation.Reason reason) {
        switch (reason) {
            case Expired:
                serror.setText(R.string.license_expired);
                break;
            case Limit:
                serror.setText(R.string.limit_reached);
                break;
            case Wrong:
                serror.setText(String.format(getString(R.string.license_not_valid), getString(R.string.app_name)));
                break;
            case Invalid:
                serror.setText(R.string.license_validation_error);
                break;
            case Volley:
                serror.setText(R.string.license_server_error);
                break;
            default:
                serror.setText(R.string.error_in_app);
        }
        Utility.AnimUtility.hide(loading, 200, false);
        Utility.AnimUtility.show(error, 200);
    }


    /**
     * Fills the summary from the server JSON. The customer and licence blocks are parsed in
     * separate try blocks, so a missing field stops only its own block at that point. The not-user
     * button is visible and enabled only when test is true.
     */
    @Override
    public void showUserInfo(JSONObject json, boolean test) {
        try {
            final JSONObject customer = json.getJSONObject("customer");
            sfirstName.setText(customer.getString("firstName"));
            slastName.setText(customer.getString("lastName"));
            semail.setText(customer.getString("email"));
            notUser.setText(String.format(getString(R.string.licence_nout_user), customer.getString("firstName")));
            notUser.setVisibility(test ? View.VISIBLE : View.INVISIBLE);
            notUser.setEnabled(test);
        } catch (JSONException ignored) {
        }
        try {
            final JSONObject licence = json.getJSONObject("licence");
            slicense.setText(licence.getString("id"));
            // Shows activations over allowed devices, for example "5/5". The text turns red once
            // activations reach or exceed deviceVolume.
            sactivations.setText(String.format("%s/%s", json.getString("activations"), licence.getString("deviceVolume")));
            sactivations.setTextColor(json.getInt("activations") >= licence.getInt("deviceVolume") ? ContextCompat.getColor(this, R.color.accentRed) : Utility.getColorAttribute(this, R.attr.textColor));
            ((TextView) findViewById(R.id.t_duration)).setText(licenseActivation.isUnregisteredLicence() ? R.string.will_duration : R.string.duration);
            // A licenceDuration of 0 shows "never"; otherwise the server's expireDate text is
            // shown as is.
            sduration.setText(licence.getInt("licenceDuration") == 0 ? getString(R.string.never) : json.getString("expireDate"));
        } catch (JSONException ignored) {
        }
        Utility.AnimUtility.hide(loading, 200, false);
        Utility.AnimUtility.show(summary, 200);
    }


    /**
     * Launches the store purchase flow for the given product. The outcome reaches the
     * PurchasesUpdatedListener in initBilling and is not returned here.
     */
    public void purchaseItem(SkuDetails skuDetails) {
        final BillingFlowParams billingFlowParams =
                BillingFlowParams.newBuilder()
                        .setSkuDetails(skuDetails)
                        .build();
        final BillingResult result = billingClient.launchBillingFlow(this, billingFlowParams);
        final int response = result.getResponseCode();
    }

    /**
     * Listener callback: shows the mail validation step in place of loading.
     */
    @Override
    public void validate() {
        Utility.AnimUtility.show(validate, 200);
        Utility.AnimUtility.hide(loading, 200, false);
    }

    /**
     * On a successful activation, closes the panel and stores the same PRO version, " Pro" name
     * suffix and pro flag as a bought upgrade. It also records the Year tier, reloads cloud
     * entries and shows a confirmation dialog.
     */
    @Override
    public void licenseSuccess() {
        reset();
        slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);

        tinyDB.putObject(Settings.getCurrentAppVersion(this), Version.PRO);
        tinyDB.putString(Settings.getCurrentAppName(this), getAppName(this) + " Pro");
        tinyDB.putObject("dd_live_subscription", Subscription.Year);
        DeepDetective.getInstance().isProUser = true;
        Cloud.loadEntries(getContext(), false, null);
        new CustomDialog(this)
                .setTitle(R.string.dialog_inapp_title)
                .setMessage(R.string.dialog_inapp_desc)
                .setPositiveButton(R.string.close, null)
                .show();
    }

    /**
     * Back first closes an open panel and resets it; the activity finishes only when the panel is
     * already collapsed.
     */
    @Override
    public void onBackPressed() {
        if (slidingLayout.getPanelState() != SlidingUpPanelLayout.PanelState.COLLAPSED) {
            reset();
            slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
        } else super.onBackPressed();
    }

    /**
     * Clears every input and returns the panel to the enter step, hiding all other steps.
     */
    public void reset() {
        editText.setText("");
        firstName.setText("");
        lastName.setText("");
        email.setText("");
        company.setText("");
        validateMail.setText("");
        Utility.AnimUtility.show(enter, 200);
        Utility.AnimUtility.hide(loading, 200, false);
        Utility.AnimUtility.hide(register, 200, false);
        Utility.AnimUtility.hide(summary, 200, false);
        Utility.AnimUtility.hide(error, 200, false);
        Utility.AnimUtility.hide(validate, 200, false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_inapp);
        Utility.ToolbarUtility.setup(this, getString(R.string.inApp_title));
        Utility.ScrollHelper.setup(this, false);

        mBuySubMTitle = findViewById(R.id.mBuySubMTitle);
        mBuyInApp = findViewById(R.id.mBuy);
        mBuySubM = findViewById(R.id.mBuySubM);
        mBuySubY = findViewById(R.id.mBuySubY);
        mBuySubL = findViewById(R.id.mBuySubL);
        mTrial = findViewById(R.id.trial);
        mBuyPrice = findViewById(R.id.mBuyPrice);
        mMPrice = findViewById(R.id.mMPrice);
        mYPrice = findViewById(R.id.mYPrice);
        mLPrice = findViewById(R.id.mLPrice);
        mM1Discount = findViewById(R.id.mM1Discount);
        mYDiscount = findViewById(R.id.mYDiscount);
        mLDiscount = findViewById(R.id.mLDiscount);

        savedfirstName = findViewById(R.id.saved_firstName);
        savedlastName = findViewById(R.id.saved_lastName);
        savedemail = findViewById(R.id.saved_mail);
        savedduration = findViewById(R.id.saved_duration);
        savedlicense = findViewById(R.id.saved_license);

        // Saved license details are shown only when a license is active.
        boolean hasLicense = Settings.isLicenseActive(this);

        // hasPro and hasSubscription are inherited state: owners don't see the upgrade card, and
        // subscribers don't see the restore area.
        findViewById(R.id.card_prof).setVisibility(hasPro ? View.GONE : View.VISIBLE);
        findViewById(R.id.license_summary).setVisibility(hasLicense ? View.VISIBLE : View.GONE);
        findViewById(R.id.restoreArea).setVisibility(hasSubscription ? View.GONE : View.VISIBLE);

        findViewById(R.id.mRestore).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!hasSubscription) {
                    Toast.makeText(ActivityInApp.this, getString(R.string.currently_restore), Toast.LENGTH_SHORT).show();
                    // Restore re-runs checkProfessional. Its callback re-reads hasSubscription and
                    // reports success with a dialog or failure with a toast.
                    checkProfessional(ActivityInApp.this, false, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            hasSubscription = CheckActivity.hasSubscription(ActivityInApp.this);
                            if (hasSubscription) {
                                new CustomDialog(ActivityInApp.this)
                                        .setTitle(R.string.purchases_restored)
                                        .setMessage(R.string.dialog_inapp_desc)
                                        .setPositiveButton(R.string.close, null)
                                        .show();
                            } else
                                Toast.makeText(ActivityInApp.this, getString(R.string.no_restore), Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        });

        // With a license, the store section is hidden and the saved customer, key and expiry are
        // shown. Each missing part hides only its own area.
        if (hasLicense) {
            findViewById(R.id.google).setVisibility(View.GONE);

            try {
                final LicenseActivation.Customer customer = tinyDB.getObject("customer", LicenseActivation.Customer.class);
                savedfirstName.setText(customer.getFirstName());
                savedlastName.setText(customer.getLastName());
                savedemail.setText(customer.getMail());
            } catch (NullPointerException e) {
                findViewById(R.id.license_summary).setVisibility(View.GONE);
            }

            final String license = tinyDB.getString("licence_key", "");
            if (license.isEmpty()) findViewById(R.id.licenceArea).setVisibility(View.GONE);
            else {
                savedlicense.setText(license);
            }

            final String durationSaved = tinyDB.getString("expire_date", "");
            if (durationSaved.isEmpty()) findViewById(R.id.expiresArea).setVisibility(View.GONE);
            else {
                // A stored expiry of "0" means no expiry.
                if (durationSaved.equals("0"))
                    savedduration.setText(getString(R.string.never));
                else {
                    // The stored expiry uses yyyyMMdd digits and is shown as weekday, day, month
                    // and year in the default locale. It turns red when 10 or fewer whole days
                    // remain; toDays truncates, so 10.9 days counts as 10, and past dates give a
                    // negative count.
                    final SimpleDateFormat format = new SimpleDateFormat("EEE, d MMM yyyy", Locale.getDefault());
                    final SimpleDateFormat converter = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
                    try {
                        final Date durationDate = converter.parse(durationSaved);
                        final long difference = TimeUnit.MILLISECONDS.toDays(durationDate.getTime() - new Date().getTime());
                        savedduration.setText(format.format(durationDate));
                        savedduration.setTextColor(difference <= 10 ? ContextCompat.getColor(this, R.color.accentRed) : Utility.getColorAttribute(this, R.attr.textColor));
                    } catch (ParseException e) {
                        findViewById(R.id.expiresArea).setVisibility(View.GONE);
                    }
                }
            }
        }

        // Billing starts only if the installer check passes and the second package check returns
        // false; otherwise the store section is hidden. initLicense runs in every case.
        if (Utility.PackageUtils.isValidInstaller(this)) {
            if (Utility.PackageUtils.hasLuckyPatcher(this))
                findViewById(R.id.google).setVisibility(View.GONE);
            else {
                // The trial row follows the stored flag until product details arrive and set it
                // again.
                mTrial.setVisibility(tinyDB.getBoolean("trial", true) ? View.VISIBLE : View.GONE);
                CheckActivity.checkProfessional(this, null);
                initBilling();
            }
        } else findViewById(R.id.google).setVisibility(View.GONE);
        initLicense();
    }

    @Override
    public void onDestroy() {
        // Ends the billing connection if one was built, swallowing any error, then resets the
        // license helper.
        super.onDestroy();
        try {
            if (billingClient != null) billingClient.endConnection();
        } catch (Throwable t) {
        }
        if (licenseActivation != null) licenseActivation.reset();
    }
}
