/*
 * Runs licence-key activation against remote endpoints through a Volley queue and reports each
 * outcome to a ResponseListener. activate fetches the licence record into JSONresponse. register,
 * valid, accept and the duration check then read it and add "customer" and "expireDate" entries to
 * it, while reset clears it and cancels all three request tags. The usual order is activate, then
 * register or valid, then accept. A successful accept stores the expiry date and licence key in
 * TinyDB and schedules an expiry alarm. Network failures on any request arrive through
 * onErrorResponse.
 */
package com.renneza.guardproject.utility;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.renneza.deepdetective.cloud.Auth;
import com.renneza.guardproject.CheckActivity;
import com.renneza.guardproject.TinyDB;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The class is its own Volley error listener, so a failure of any of its three requests resets
 * state and reports Reason.Volley.
 */
public class LicenseActivation implements Response.ErrorListener {
    public static final String INTENTFILTER_NOTIFY_EXPIRE = "notify_expire";
    public static final String SAVE_KEY_EXPIRE_DATE = "expire_date";
    public static final String SAVE_KEY_LICENCE_KEY = "licence_key";
    public static final String SAVE_KEY_CUSTOMER = "customer";
    /**
     * Licence type codes compared against the server's "type" field; getLicenceType picks one of
     * the two from CheckActivity.isMG.
     */
    private static final int LICENCE_PRO_CG = 3010;
    private static final int LICENCE_PRO_MG = 3020;
    /**
     * Hour of the local day (16, i.e. 4 pm) at which registerNotify fires its alarm.
     */
    private static final int NOTIFY_HOUR_OF_DAY = 16;
    /**
     * Latest licence response, extended in place with "customer" and "expireDate"; null after
     * reset, and register, accept, valid and the duration check all read it.
     */
    private JSONObject JSONresponse;
    private Context context;
    private TinyDB tinyDB;
    private RequestQueue requestQueue;
    private ResponseListener listener;
    /**
     * Set when the licence response had a null "customer"; it stays true even if a locally stored
     * customer is filled in, and it selects accept's endpoint and the expiry base date.
     */
    private boolean unregisteredLicence;

    public LicenseActivation(Context context, RequestQueue requestQueue, ResponseListener listener) {
        this.context = context;
        this.tinyDB = new TinyDB(context);
        this.requestQueue = requestQueue;
        this.listener = listener;
    }

    public void activate(String key) {
        // Clearing first keeps a response or flag from an earlier attempt from mixing with this
        // one.
        reset();
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                Request.Method.GET, String.format(Auth.getLicense1Url(), key), new JSONObject(new HashMap<String, String>()),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            JSONresponse = response;
                            JSONObject licence = response.getJSONObject("licence");
                            JSONObject customer = response.isNull("customer") ? null : response.getJSONObject("customer");
                            unregisteredLicence = response.isNull("customer");
                            // A licence of the other type is rejected as Reason.Wrong, even if the
                            // key itself exists.
                            if (licence.getInt("type") == getLicenceType(context)) {
                                Customer c = null;
                                if (customer == null) {
                                    // Fall back to the customer stored locally
                                    try {
                                        // If no customer is stored, c is null and toJSONObject
                                        // throws; the catch swallows that, so customer stays null
                                        // and registration is requested instead.
                                        c = (Customer) tinyDB.getObject(SAVE_KEY_CUSTOMER, Customer.class);
                                        JSONObject stored = c.toJSONObject();
                                        JSONresponse.put("customer", stored);
                                        customer = stored;
                                    } catch (NullPointerException ignore) {
                                    }
                                }

                                if (customer == null) {
                                    if (listener != null) listener.registerUser();
                                } else {
                                    // On false, checkLicenseDuration has already reset and
                                    // reported Expired or Error, so nothing more happens here.
                                    if (checkLicenseDuration()) {
                                        // A non-null c means the customer came from local storage,
                                        // shown as existing; a customer sent by the server goes to
                                        // validate instead.
                                        if (c != null) {
                                            if (listener != null) listener.showUserInfo(JSONresponse, true);
                                        } else {
                                            if (listener != null) listener.validate();
                                        }
                                    }
                                }
                            } else {
                                reset();
                                if (listener != null) listener.error(Reason.Wrong);
                            }
                        } catch (JSONException e) {
                            reset();
                            if (listener != null) listener.error(Reason.Error);
                        }
                    }
                }, this);
        jsonObjectRequest.setTag("request_license");
        // Cancelling the same tag before adding leaves at most one licence lookup in flight from
        // this queue.
        requestQueue.cancelAll("request_license");
        requestQueue.add(jsonObjectRequest);
    }

    private int getLicenceType(Context context) {
        return CheckActivity.isMG(context) ? LICENCE_PRO_MG : LICENCE_PRO_CG;
    }

    public void register(String firstName, String lastName, String mail, String company) {
        // Besides rejecting expired licences, this call writes "expireDate" into JSONresponse,
        // which accept later needs.
        if (!checkLicenseDuration()) return;

        StringRequest stringRequest = new StringRequest(Request.Method.POST, Auth.getLicense2Url(),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // The server's plain-text reply is used as the new customer's id.
                        Customer customer = new Customer(response, firstName, lastName, mail, company);
                        tinyDB.putObject(SAVE_KEY_CUSTOMER, customer);
                        try {
                            // Adding the customer to JSONresponse is what lets accept read
                            // "customer.id" for its body.
                            JSONresponse.put("customer", customer.toJSONObject());
                        } catch (JSONException ignore) {
                        }
                        if (listener != null) listener.showUserInfo(JSONresponse, false);
                    }
                }, this) {
            @Override
            public byte[] getBody() {
                return new JSONObject(new HashMap<String, String>() {{
                    // The email is sent lowercased; names and company are sent as typed.
                    put("Email", mail.toLowerCase());
                    put("FirstName", firstName);
                    put("LastName", lastName);
                    put("Company", company);
                }}).toString().getBytes();
            }

            @Override
            public String getBodyContentType() {
                return "application/json";
            }
        };
        stringRequest.setTag("register_user");
        requestQueue.cancelAll("register_user");
        requestQueue.add(stringRequest);
    }

    public void accept() {
        // accept depends on an earlier activate; without a response there are no customer or
        // licence ids to send.
        if (JSONresponse == null) {
            reset();
            if (listener != null) listener.error(Reason.Error);
            return;
        }
        // Unregistered licences go to one endpoint and registered ones to another, and the reply
        // is judged differently in each case below.
        StringRequest stringRequest = new StringRequest(Request.Method.POST, unregisteredLicence ? Auth.getLicense3Url() : Auth.getLicense4Url(),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // For an unregistered licence any reply counts as success; only registered
                        // licences check for "OK" or "ACTIVATIONLIMITREACHED".
                        if (unregisteredLicence) {
                            saveExpireDate();
                            if (listener != null)
                                listener.licenseSuccess();
                        } else if (response.equals("OK")) {
                            saveExpireDate();
                            if (listener != null)
                                listener.licenseSuccess();
                        } else if (response.equals("ACTIVATIONLIMITREACHED")) {
                            if (listener != null)
                                listener.error(Reason.Limit);
                        } else {
                            if (listener != null)
                                listener.error(Reason.Error);
                        }
                        // Reset comes last because saveExpireDate above still reads JSONresponse.
                        reset();
                    }
                }, this) {
            @Override
            public byte[] getBody() {
                try {
                    return new JSONObject(new HashMap<String, String>() {{
                        // If a field is missing, the catch below sends an empty JSON object rather
                        // than failing the request.
                        put("CustomerId", JSONresponse.getJSONObject("customer").getString("id"));
                        put("LicenceId", JSONresponse.getJSONObject("licence").getString("id"));
                        put("HardwareInfo", Utility.DeviceInfo.getSystemId());
                    }}).toString().getBytes();
                } catch (JSONException e) {
                    return new JSONObject().toString().getBytes();
                }
            }

            @Override
            public String getBodyContentType() {
                return "application/json";
            }
        };
        stringRequest.setTag("register_license");
        requestQueue.cancelAll("register_license");
        requestQueue.add(stringRequest);
    }

    public void valid(String mail) {
        try {
            JSONObject customer = JSONresponse.getJSONObject("customer");
            if (mail.toLowerCase().equals(customer.getString("email").toLowerCase().trim())) {
                // The server-provided customer is stored locally before accept, so a later
                // activate can fall back to it.
                Customer c = new Customer(customer.getString("id"), customer.getString("firstName"), customer.getString("lastName"), customer.getString("email"), customer.getString("company"));
                tinyDB.putObject(SAVE_KEY_CUSTOMER, c);
                accept();
            } else {
                reset();
                if (listener != null) listener.error(Reason.Invalid);
            }
        } catch (Exception e) {
            reset();
            if (listener != null) listener.error(Reason.Error);
        }
    }

    /**
     * A duration of 0 skips the check, because such licences are treated as lifetime in
     * saveExpireDate. Otherwise expiry is the cleaned base date advanced by the duration, where
     * the base is today for unregistered licences and firstActivationDate for registered ones. A
     * date that cannot be parsed is ignored and counts as valid, leaving no "expireDate".
     */
    private boolean checkLicenseDuration() {
        try {
            JSONObject licence = JSONresponse.getJSONObject("licence");
            int duration = licence.getInt("licenceDuration");
            String firstActivationDate = licence.getString("firstActivationDate");
            if (duration != 0) {
                try {
                    Date expire = Utility.DateUtility.addToDate(Utility.DateUtility.clean((isUnregisteredLicence() ? new Date() : new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.getDefault()).parse(firstActivationDate)).getTime()), duration);
                    DateFormat dateFormat = new SimpleDateFormat("EEE, d MMM yyyy", Locale.getDefault());
                    // Written in "EEE, d MMM yyyy" with the default locale; saveExpireDate parses
                    // it back with the same pattern and locale, so both must change together.
                    JSONresponse.put("expireDate", dateFormat.format(expire));

                    Date now = new Date();
                    // Comparison is against the current moment, so expiry happens at the computed
                    // date's time of day.
                    if (now.after(expire)) {
                        reset();
                        if (listener != null) {
                            listener.error(Reason.Expired);
                        }
                        return false;
                    }
                } catch (ParseException ignore) {
                }
            }
        } catch (JSONException e) {
            reset();
            if (listener != null) listener.error(Reason.Error);
            return false;
        }
        return true;
    }

    private void saveExpireDate() {
        DateFormat dateFormat = new SimpleDateFormat("EEE, d MMM yyyy", Locale.getDefault());
        DateFormat dateFormat2 = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
        try {
            if (JSONresponse.getJSONObject("licence").getInt("licenceDuration") != 0) {
                // Reads back the date computed in checkLicenseDuration. Registered licences get
                // one extra unit through addToDate, and unregistered ones do not.
                Date expire = dateFormat.parse(JSONresponse.getString("expireDate"));
                expire = unregisteredLicence ? expire : Utility.DateUtility.addToDate(expire, 1);
                // Stored compactly as yyyyMMdd, while lifetime licences store "0" instead.
                String expire_date = dateFormat2.format(expire);

                tinyDB.putString(SAVE_KEY_EXPIRE_DATE, expire_date);

                registerNotify(context);
            } else {
                tinyDB.putObject("dd_live_subscription", CheckActivity.Subscription.Lifetime);
                tinyDB.putString(SAVE_KEY_EXPIRE_DATE, "0");
            }
            // The licence key is saved for both limited and lifetime licences. Any failure in this
            // method is only printed, and accept still reports success.
            tinyDB.putString(SAVE_KEY_LICENCE_KEY, JSONresponse.getJSONObject("licence").getString("key"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        reset();
        if (listener != null) listener.error(Reason.Volley);
    }

    public boolean isUnregisteredLicence() {
        return unregisteredLicence;
    }

    /**
     * Also called on every error path and after accept, so each flow ends with no pending requests
     * and no cached response.
     */
    public void reset() {
        requestQueue.cancelAll("register_user");
        requestQueue.cancelAll("register_license");
        requestQueue.cancelAll("request_license");
        JSONresponse = null;
        unregisteredLicence = false;
    }

    /**
     * Callbacks arrive from Volley response handlers; the listener may be null, and each call site
     * checks for that.
     */
    public interface ResponseListener {
        void registerUser();

        void validate();

        void showUserInfo(JSONObject customer, boolean existing);

        void licenseSuccess();

        void error(Reason reason);
    }

    public static void registerNotify(Context context) {
        try {
            // The action is the package name plus "_notify_expire", so each app build gets its own
            // broadcast.
            Intent intent = new Intent(context.getPackageName() + "_" + LicenseActivation.INTENTFILTER_NOTIFY_EXPIRE);
            // The fixed request code 0 with FLAG_UPDATE_CURRENT means repeated calls reuse one
            // PendingIntent, so a later schedule replaces the earlier one.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(System.currentTimeMillis());
            // At 17:30 the alarm moves to 16:00:00 the next day, and at 09:00 it stays at 16:00:00
            // today; milliseconds are not cleared. Any exception is swallowed, so scheduling may
            // silently not happen.
            if (calendar.get(Calendar.HOUR_OF_DAY) >= NOTIFY_HOUR_OF_DAY)
                calendar.add(Calendar.DAY_OF_MONTH, 1);
            calendar.set(Calendar.HOUR_OF_DAY, NOTIFY_HOUR_OF_DAY);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            // RTC alarms use wall-clock time and do not wake a sleeping device.
            alarmManager.set(AlarmManager.RTC, calendar.getTimeInMillis(), pendingIntent);
        } catch (Exception e) {
        }
    }

    /**
     * Wrong is a type mismatch, Expired is past the expiry date, Limit is a reply of
     * "ACTIVATIONLIMITREACHED", Invalid is an email mismatch, Volley is a network error, and Error
     * covers the rest.
     */
    public enum Reason {
        Wrong,
        Expired,
        Limit,
        Invalid,
        Volley,
        Error
    }

    /**
     * Stored in TinyDB under "customer"; toJSONObject uses the same keys that valid reads, so a
     * stored customer can stand in for the server's.
     */
    public static class Customer {
        private String id, firstName, lastName, mail, company;

        private Customer(String id, String firstName, String lastName, String mail, String company) {
            this.id = id;
            this.firstName = firstName;
            this.lastName = lastName;
            this.mail = mail;
            this.company = company;
        }

        private JSONObject toJSONObject() {
            return new JSONObject(new HashMap<String, Object>() {{
                put("id", id);
                put("firstName", firstName);
                put("lastName", lastName);
                put("email", mail);
                put("company", company);
            }});
        }

        public String getFirstName() {
            return firstName;
        }

        public String getLastName() {
            return lastName;
        }

        public String getMail() {
            return mail;
        }
    }
}
