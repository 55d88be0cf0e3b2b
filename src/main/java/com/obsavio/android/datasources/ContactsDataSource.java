/*
 * Reads contacts from the Android contacts provider and hands them on as one JSON string through
 * loadFromString. The three-argument execute queries the contacts table for ids, filtered by an
 * optional display-name pattern. For each id it runs four more queries against the data table,
 * keyed by contact id and MIME type, to fill a private Contact with names, phones, emails and
 * postal addresses. Finished contacts are collected in a ContactList, which serialises them as an
 * object holding a "contacts" array. Every query gets its content resolver from
 * WireFragment.getCurrentActivity().
 */
package com.obsavio.android.datasources;

import android.database.Cursor;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.obsavio.android.WireFragment;
import com.obsavio.android.container.RootView;
import com.obsavio.android.util.Logger2;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A dataSourceProvider that can read from an Android AddressBook.
 * Information is encoded as JSON and passed on as the recordset
 * status.
 *
 */
public class ContactsDataSource extends JsonDataSourceProvider {

    public ContactsDataSource(DataSource context) {
        super(context);
    }

    /**
     * Reads records from the address book and sets them, as JSON, as the
     * recordset status.
     *
     * @param query the search query on display names; '*' matches any text
     * @param unused currently unused
     */
    @Override
    public void execute(RootView rootView, String query, String unused) {

        // The list of elements we want to get out and the where-clause.
        String[] projection = {
                ContactsContract.Contacts._ID,
                ContactsContract.Contacts.LOOKUP_KEY,
                ContactsContract.Contacts.DISPLAY_NAME,
        };

        // Selection and arguments stay null when the query is empty or "*", so the provider
        // returns every contact.
        String selection = null;
        String[] selectionArgs = null;
        if(!TextUtils.isEmpty(query) && !TextUtils.equals("*", query)) {
            selection = "display_name LIKE ?";
            // The pattern is bound as an argument rather than joined into the SQL. For example,
            // "Jo*" becomes "Jo%" and matches display names starting with "Jo". A query without
            // '*' gives a LIKE with no wildcard.
            selectionArgs = new String[]{ query.replace('*', '%')};
        }

        ContactList contactList = new ContactList();
        Cursor cursor = null;
        try {
            // Column 0 of this projection is _ID, which is the only column read below. A null sort
            // order leaves the row order to the provider.
            cursor = WireFragment.getCurrentActivity().getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, projection, selection, selectionArgs, null);
            // If the query fails, return an empty set and log an error.
            if(cursor == null) {
                // A null cursor still falls through to loadFromString with an empty list,
                // producing {"contacts":[]}.
                Logger2.error("ContactsDataSourceProvider", "Contacts query %s failed.", query);
            } else if(cursor.getCount() <= 0) { // Empty set, nothing to do
                Logger2.info("ContactsDataSourceProvider", "Query %s returned zero rows.", query);
            } else {
                while(cursor.moveToNext()) {
                    // The contact is added only after all four detail reads succeed. An exception
                    // in any of them drops that contact and logs it, and the loop goes on with the
                    // next row.
                    try {
                        Contact contact = new Contact();
                        contact.id = cursor.getString(0);
                        readNames(contact);
                        readPhones(contact);
                        readEmails(contact);
                        readAddresses(contact);
                        contactList.add(contact);
                    } catch(Exception e) {
                        Logger2.error("ContactsDataSourceProvider", "Error querying contacts: %s.", e.getMessage());
                    }
                }
            }
        } finally {
           // The finally block closes the cursor on every path, including an exception from query
           // or moveToNext that escapes the per-contact catch.
           if(cursor != null) {
               cursor.close();
           }
        }
        // Reached on every path that does not throw, so zero matching rows or a failed query still
        // replace the data with an empty contacts array.
        loadFromString(contactList.toJson());
    }

    /**
     * Reads the name data for this contact.
     *
     * @param contact the contact
     */
    private void readNames(Contact contact) {

        String[] projection = new String[] {
                ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME,
                ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME,
                ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME,
        };
        // The order of the arguments matches the two placeholders in the where clause: contact id
        // first, then the MIME type.
        String[] args = {
                contact.id,
                ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE
        };
        String where = ContactsContract.Data.CONTACT_ID + "=? AND "
                + ContactsContract.Data.MIMETYPE + "=?";
        Cursor cursor = null;
        try {
            cursor = WireFragment.getCurrentActivity().getContentResolver().query(ContactsContract.Data.CONTENT_URI, projection, where, args, null);
            if(cursor == null) {
                return;
            }
            // When several name rows exist, each one overwrites the last, so the final row wins.
            // With no rows, the fields keep their "" defaults. A null column value replaces the
            // default with null.
            while(cursor.moveToNext()) {
                contact.firstName = cursor.getString(0);
                contact.lastName = cursor.getString(1);
                contact.displayName = cursor.getString(2);
            }
        } finally {
            if(cursor != null) {
                cursor.close();
            }
        }
     }

    /**
     * Adds email data to the given contact.
     *
     * @param contact the contact to add to
     */
    private void readEmails(Contact contact) {

        String[] projection = new String[] {
                ContactsContract.CommonDataKinds.Email.DATA,
        };
        String[] args = {
                contact.id,
                ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE
        };
        String where = ContactsContract.Data.CONTACT_ID + "=? AND "
                + ContactsContract.Data.MIMETYPE + "=?";
        Cursor cursor = null;
        try {
            cursor = WireFragment.getCurrentActivity().getContentResolver().query(ContactsContract.Data.CONTENT_URI, projection, where, args, null);
            if(cursor == null) {
                return;
            }
            // Each email row is appended in cursor order, and duplicate addresses are kept.
            while(cursor.moveToNext()) {
                String email = cursor.getString(0);
                contact.emails.add(email);
            }
        } finally {
            if(cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Adds phone numbers for this contact.  If no phone numbers are present,
     * then none are added.
     *
     * @param contact the contact
     */
    private void readPhones(Contact contact) {

        String[] projection = new String[] {
                ContactsContract.CommonDataKinds.Phone.LABEL,
                ContactsContract.CommonDataKinds.Phone.NUMBER,
                ContactsContract.Data.MIMETYPE,
                ContactsContract.Data.RAW_CONTACT_ID
         };
        String[] args = {
                contact.id,
                ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE
        };
        String where = ContactsContract.Data.CONTACT_ID + "=? AND "
                + ContactsContract.Data.MIMETYPE + "=?";
        // The cast to Object passes the args array as a single format argument instead of
        // spreading it across the varargs.
        Logger2.info("ContactsDataSourceProvider", "Selection: %s, Args: %s", where, (Object)args);
        Cursor cursor = null;
        try {
            cursor = WireFragment.getCurrentActivity().getContentResolver().query(ContactsContract.Data.CONTENT_URI, projection, where, args, null);
            if(cursor == null) {
                return;
            }
            // Only columns 0 and 1 are read, LABEL and NUMBER. One PhoneNumber is added per data
            // row.
            while(cursor.moveToNext()) {
                PhoneNumber number = new PhoneNumber();
                number.label = cursor.getString(0);
                number.number = cursor.getString(1);
                contact.phones.add(number);
            }
        } finally {
            if(cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Adds postal addresses for this contact.
     *
     * @param contact the contact
     */
    private void readAddresses(Contact contact) {

        String[] projection = new String[] {
                ContactsContract.CommonDataKinds.StructuredPostal.STREET,
                ContactsContract.CommonDataKinds.StructuredPostal.REGION,
                ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE,
                ContactsContract.CommonDataKinds.StructuredPostal.CITY,
                ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY,
        };
        String[] args = {
                contact.id,
                ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE,
        };
        String where = ContactsContract.Data.CONTACT_ID + "=? AND "
                + ContactsContract.Data.MIMETYPE + "=?";
        Cursor cursor = null;
        try {
            cursor = WireFragment.getCurrentActivity().getContentResolver().query(ContactsContract.Data.CONTENT_URI, projection, where, args, null);
            if(cursor == null) {
                return;
            }
            while(cursor.moveToNext()) {
                PostalAddress postalAddress = new PostalAddress();
                // Indices follow the projection order, so REGION lands in state and POSTCODE in
                // zip.
                postalAddress.street = cursor.getString(0);
                postalAddress.state = cursor.getString(1);
                postalAddress.zip = cursor.getString(2);
                postalAddress.city = cursor.getString(3);
                postalAddress.country = cursor.getString(4);
                contact.addresses.add(postalAddress);
            }
        } finally {
            if(cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Data cannot be supplied to a contacts datasource; a warning is logged
     * and the contacts are queried as usual.
     */
    @Override
    public void execute(RootView view, String query, String folderId, boolean force) {
        // The flag only triggers a warning. The query itself runs exactly as in the three-argument
        // form.
        if(force) {
            Logger2.warn("ContactsDataSourceProvider", "Data cannot be provided for a contacts datasource.");
        }
        execute(view, query, folderId);
    }


    /**
     * A contact read from the address book.
     *
     *
     */
    private class Contact {
        /**
         * The "" defaults mean these fields serialise as empty strings when no name row was found,
         * rather than being left out.
         */
        public String id = "";
        public String firstName = "";
        public final List<PhoneNumber> phones = new ArrayList<PhoneNumber>();
        public String lastName = "";
        public String displayName = "";
        public final List<String> emails = new ArrayList<String>();
        public final List<PostalAddress> addresses = new ArrayList<PostalAddress>();

        /**
         * Creates a new contact.
         */
        public Contact() {
            // Nothing
        }

        /**
         * @return the json object
         * @throws JSONException if the contact cannot be encoded
         */
        public JSONObject toJson() throws JSONException {

            // With org.json, put and putOpt skip or drop a key whose value is null. A contact
            // whose name columns came back null therefore has no "displayname", "firstname" or
            // "lastname" key.
            JSONObject object = new JSONObject();

            object.put("id", id);
            object.put("displayname", displayName);
            object.putOpt("firstname", firstName);
            object.putOpt("lastname", lastName);

            // Each list becomes a JSON array only when it is non-empty, so a consumer sees a
            // missing "email", "phone" or "addresses" key rather than an empty array.
            if(!emails.isEmpty()) {
                JSONArray emailArray = new JSONArray();
                for(String email : emails) {
                    emailArray.put(email);
                }
                object.put("email", emailArray);
            }
            if(!phones.isEmpty()) {
                JSONArray phoneArray = new JSONArray();
                for(PhoneNumber phone : phones) {
                    phoneArray.put(phone.toJson());
                }
                object.put("phone", phoneArray);
            }
            if(!addresses.isEmpty()) {
                JSONArray addressArray = new JSONArray();
                for(PostalAddress address : addresses) {
                    addressArray.put(address.toJson());
                }
                object.put("addresses", addressArray);
            }
            return object;
        }

        @Override
        public String toString() {
            try {
                // An indent of 2 gives multi-line output, used only for this string form.
                // ContactList serialises with toJson instead.
                return this.toJson().toString(2);
            } catch(JSONException e) {
                Logger2.error("ContactsDataSourceProvider", e, "Error string-ifying a contact to JSON: %s.", e.getMessage());
                // A JSON encoding failure is logged and yields an empty string, so toString never
                // throws.
                return "";
            }
        }
    }

    /**
      * A phone number for a contact.
     *
     * @see Contact
     */
    private class PhoneNumber {

        public String label;
        public String number;

        public PhoneNumber() {
            // Nothing
        }

        public JSONObject toJson() throws JSONException {

            JSONObject object = new JSONObject();
            // A null label or number removes that key, so a phone object may carry only one of the
            // two.
            object.put("label", label);
            object.put("number", number);
            return object;
        }
    }

    /**
     * Simple class used to hold a simple mailing address.
     *
     * @see Contact
     */
    private class PostalAddress {

        public String country;
        public String street;
        public String state;
        public String city;
        public String zip;

        public JSONObject toJson() throws JSONException {
            JSONObject object = new JSONObject();
            // putOpt leaves out every null column, so an address object contains only the parts
            // the provider returned.
            object.putOpt("country", country);
            object.putOpt("street", street);
            object.putOpt("state", state);
            object.putOpt("city", city);
            object.putOpt("zip", zip);
            return object;
        }
    }

    /**
     * A simple API for building up a list of elements.
     */
    private class ContactList {

        /**
         * Contacts keep insertion order, which follows the cursor order from execute.
         */
        private final List<Contact> contacts = new ArrayList<Contact>();

        public ContactList() {

        }

        public void add(Contact contact) {
            contacts.add(contact);
        }

        public String toJson() {
            JSONObject object = new JSONObject();
            JSONArray contactArray = new JSONArray();
            for(Contact contact : contacts) {
                try {
                    // A contact that fails to encode is logged and left out of the array. The rest
                    // are still included.
                    contactArray.put(contact.toJson());
                } catch(JSONException e) {
                    Logger2.error("ContactsDataSourceProvider", e, "There was an error encoding a contact to JSON: %s.", e.getMessage());
                }
            }
            try {
                object.put("contacts", contactArray);
            } catch(JSONException e) {
                // The checked exception is rethrown unchecked, so toJson can be called without a
                // try block.
                throw new RuntimeException("Error creating a JSON array from a contacts list.  This is probably an internal programmer error.");
            }
            // Unlike Contact.toString, the result has no indentation.
            return object.toString();
        }


    }
}
