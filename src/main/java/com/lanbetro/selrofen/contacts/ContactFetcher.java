/*
 * Reads the device contacts provider into Contact objects keyed by contact id, through one lazily
 * created instance bound to the core context. fetchAll fills a fresh contactHashMap from phone
 * rows and then email rows, so a person with both ends up as one Contact carrying both lists;
 * getPhoneNumberContact and getEmailContact do the same from a single source. getContacts hands
 * out a sorted list that stays cached until reset() clears it. Each query catches and logs its own
 * exceptions, so a failed read yields fewer contacts instead of an error. The methods that replace
 * the shared map are synchronized on the instance so two calls never fill the same map.
 */
package com.lanbetro.selrofen.contacts;

import android.content.Context;
import android.content.CursorLoader;
import android.database.Cursor;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.lanbetro.SelrofenCore;
import com.neovisionaries.i18n.CountryCode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

import timber.log.Timber;

public class ContactFetcher {
    private static ContactFetcher mInstance;

    /**
     * Replaced by each fetch; keys are provider contact ids, and the returned lists are copies of
     * its values.
     */
    private ConcurrentHashMap<String, Contact> contactHashMap;  // Used to fetch contacts

    private ArrayList<Contact> cachedArrayList;                 // Used to cache contact list so refresh only happens on first call & reset()
    private Context context;

    private ContactFetcher(Context context) {
        Timber.i("Initializing ContactFetcher");
        this.context = context;
    }

    /**
     * Both checks run under the same class lock; the first call builds the instance from
     * SelrofenCore.coreContext, and later calls return that same object.
     */
    public static ContactFetcher getInstance() {
        synchronized (ContactFetcher.class) {
            if (mInstance == null) {
                synchronized (ContactFetcher.class) {
                    mInstance = new ContactFetcher(SelrofenCore.coreContext.getContext());
                }
            }
        }
        return mInstance;
    }

    private synchronized ArrayList<Contact> fetchAll() {

        // Prepare a looper when not running on the main thread
        if (!Looper.getMainLooper().isCurrentThread() && Looper.myLooper() == null) {
            // CursorLoader's constructor creates a Handler for its content observer, and a Handler
            // needs a Looper on the calling thread; without one the queries below would throw, be
            // logged, and add no contacts.
            Looper.prepare();
        }

        // A new map per fetch keeps contacts from an earlier fetch out of this result.
        this.contactHashMap = new ConcurrentHashMap<String, Contact>();

        /* Add contact number */
        this.getOnlyPhoneNo();
        /* Add contact mailId */
        this.loadEmailAddresses();

        // Unsorted, in map order; createContactsCache does the sorting.
        return new ArrayList<>(this.contactHashMap.values());
    }

    public synchronized ArrayList<Contact> getPhoneNumberContact() {

        this.contactHashMap = new ConcurrentHashMap<String, Contact>();
        this.getOnlyPhoneNo();

        return new ArrayList<>(this.contactHashMap.values());
    }

    public synchronized ArrayList<Contact> getEmailContact() {

        this.contactHashMap = new ConcurrentHashMap<String, Contact>();
        this.getOnlyEmailAddresses();

        return new ArrayList<>(this.contactHashMap.values());
    }

    /**
     * Returns the cached list object itself, so callers share it and see the next sort.
     */
    public ArrayList<Contact> getContacts() {
        if(cachedArrayList == null)
            createContactsCache();

        return cachedArrayList;
    }

    public synchronized void createContactsCache() {

        if(cachedArrayList == null)
            cachedArrayList = fetchAll(); // will add mail Ids  and contact Numbers fetch
        // Sorting runs on every call, including when the cache was already filled.
        Collections.sort(cachedArrayList, Contact.contactComparator);
    }


    /**
     * The next getContacts call queries the provider again.
     */
    public void reset() {
        cachedArrayList = null;
    }

    @SuppressWarnings("deprecation")
    private void getOnlyPhoneNo() {
        try {
            String[] fields = getPhoneFields();
            CursorLoader cursorLoader = new CursorLoader(context,
                    Phone.CONTENT_URI, fields, null, null, null);
            // loadInBackground runs the query synchronously on the calling thread.
            Cursor c = cursorLoader.loadInBackground();
            try {

                if (c.moveToFirst()) {
                    // In the Phone table DATA4 and DATA1 are the same columns as NORMALIZED_NUMBER
                    // and NUMBER, which the projection requests.
                    int normalizedNumberIndex = c.getColumnIndex(Phone.DATA4);
                    int numberIndex = c.getColumnIndex(Phone.DATA1);
                    int displayNameIndex= c.getColumnIndex(Phone.DISPLAY_NAME);
                    int idIndex = c.getColumnIndex(Phone.CONTACT_ID);
                    while (!c.isAfterLast()) {

                        String number = c.getString(numberIndex);
                        String displayName = c.getString(displayNameIndex);

                        String contactId = c.getString(idIndex);
                        String normalizedNumber = c.getString(normalizedNumberIndex);


                        // Add contact
                        if(displayName == null)
                            displayName = number;

                        Contact contact;


                        // Rows whose number is null or starts with "#" are skipped entirely and
                        // create no Contact.
                        if(number != null && !number.startsWith("#")) {
                            // A later row with the same contact ID adds its number to the
                            // existing Contact.
                            contact = contactHashMap.get(contactId);
                            if (contact == null) {
                                // Both name fields get the provider's display name, or the raw
                                // number when the name is null.
                                contact = new Contact(contactId, displayName, displayName);
                                contactHashMap.put(contactId, contact);
                            }


                            // The provider's normalized form is preferred; otherwise
                            // checkForCountryCode builds E.164, and because it hands back its
                            // input on failure an unparseable number is still stored raw.
                            if(normalizedNumber!=null){
                                contact.addNumber(normalizedNumber);
                            }else {
                                String s=checkForCountryCode(number);
                                if (s != null) {
                                    contact.addNumber(s);

                                }
                            }

                        }


                        c.moveToNext();
                    }

                }
            } catch (Exception e) {
                // A failure while reading rows keeps the contacts added so far, and the cursor is
                // still closed below.
                Timber.e(e);
            }
            c.close();
        } catch (Exception e) {
            Timber.e(e);
        }


    }

    /**
     * Used by getEmailContact. A new Contact only enters the map once an address is added to it,
     * so rows with a null address leave no trace.
     */
    private void getOnlyEmailAddresses() {

        try {
            String[] emailFieldsToSelect = {Email.DISPLAY_NAME, Email.DATA1, Email.CONTACT_ID};
            CursorLoader cursorLoader = new CursorLoader(context,
                    Email.CONTENT_URI,
                    emailFieldsToSelect,    //Which columns to return.
                    null,       //Which rows to return (all rows).
                    null,       //Selection arguments (none).
                    null        //Sort order (default).
            );

            Cursor c = cursorLoader.loadInBackground();

            try{

                if(c.moveToFirst()) {
                    int dataIndex = c.getColumnIndex(Email.DATA1);
                    int displayNameIndex = c.getColumnIndex(Email.DISPLAY_NAME);
                    int idIndex = c.getColumnIndex(Email.CONTACT_ID);

                    while(!c.isAfterLast()) {

                        String data = c.getString(dataIndex);
                        String displayName = c.getString(displayNameIndex);
                        String contactId = c.getString(idIndex);

                        if(displayName == null) // If no name
                            displayName = data;

                        Timber.d("Processing user with email: %s, %s", displayName, data);

                        if (data != null) {
                            Contact user = contactHashMap.get(contactId);

                            if (user == null) {
                                user = new Contact(contactId, displayName, displayName);
                            }

                            user.addEmail(data);
                            contactHashMap.put(contactId, user);
                        }

                        c.moveToNext();
                    }
                }

            } catch (Exception e) {
                Timber.e(e);
            }

            c.close();
        } catch(Exception e) {
            Timber.e(e);
        }
    }

    /**
     * Second pass of fetchAll: merges addresses into the Contacts the phone pass created for the
     * same id, so a contact with one number and two emails ends with weight 3.
     */
    private void loadEmailAddresses() {

        try {
            CursorLoader cursorLoader = new CursorLoader(context,
                    Email.CONTENT_URI,
                    emailFieldsToSelect,    //Which columns to return.
                    null,       //Which rows to return (all rows).
                    null,       //Selection arguments (none).
                    null        //Sort order (default).
            );

            String data;
            String displayName;
            String contactId;
            Contact contact;

            Cursor c = cursorLoader.loadInBackground();

            try{

                if(c.moveToFirst()) {
                    int dataIndex = c.getColumnIndex(Email.DATA1);
                    int displayNameIndex = c.getColumnIndex(Email.DISPLAY_NAME);
                    int idIndex = c.getColumnIndex(Email.CONTACT_ID);

                    while(!c.isAfterLast()) {

                        data = c.getString(dataIndex);
                        displayName = c.getString(displayNameIndex);
                        contactId = c.getString(idIndex);

                        if(displayName == null)
                            displayName = data;

                        // Add contact
                        contact = contactHashMap.get(contactId);
                        if(contact == null) {
                            contact = new Contact(contactId, displayName, displayName);
                            contactHashMap.put(contactId, contact);
                        }

                        contact.addEmail(data);
                        c.moveToNext();
                    }
                }

            } catch (Exception e) {
                Timber.e(e);
            }

            c.close();
        } catch(Exception e) {
            Timber.e(e);
        }
    }

    private static String[] getPhoneFields(){

        return new String[]{
                Phone.CONTACT_ID,
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER,
                ContactsContract.CommonDataKinds.Phone.NUMBER
        };
    }

    /**
     * Projection for loadEmailAddresses; getOnlyEmailAddresses builds its own with the same
     * columns.
     */
    private final static String[] emailFieldsToSelect = {
            Email.CONTACT_ID,
            Email.DISPLAY_NAME,
            Email.DATA1
    };

    /**
     * Strips non-digits, keeping a leading "+", parses numbers without one in the region of the
     * default locale and returns E.164.
     * E.g. in a US locale "(202) 555-0143" becomes "2025550143", then "+12025550143". Any failure
     * returns the input unchanged.
     */
    public static String checkForCountryCode(String phoneNum) {

        try {
            String digits = phoneNum;
            if (digits.startsWith("+"))
                digits = digits.substring(1, digits.length());
            // A leading "+" survives and everything else but digits is dropped, e.g. "+1 (202)
            // 555-0143" becomes "+12025550143", which the parser reads as international and
            // ignores the locale region.
            digits = (phoneNum.startsWith("+") ? "+" : "") + digits.replaceAll("\\D", "");

            PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.getInstance();

            // convert number to PhoneNumber
            com.google.i18n.phonenumbers.Phonenumber.PhoneNumber pnumber = phoneNumberUtil.parse(digits, CountryCode.getByCode(Locale.getDefault().getISO3Country()).getAlpha2());

            // convert number from PhoneNumber to E164
            return phoneNumberUtil.format(pnumber, PhoneNumberUtil.PhoneNumberFormat.E164);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return phoneNum;
    }
}
