/*
 * Reads the postal addresses, phone numbers and email addresses stored for one raw contact id from
 * the Android contacts provider, and writes a Contact back to the phone as a new raw contact.
 * writeContact first picks a device account, then insertContact builds a list of
 * ContentProviderOperations whose first entry inserts the raw contact. Every later entry (group
 * membership, name, emails, phones, addresses) takes its raw contact id by back-reference to
 * result index 0, so that first entry must stay first. The whole list is applied as one batch.
 * Provider errors are caught and logged through JottaLog rather than thrown, so the readers return
 * whatever rows they had collected and the insert returns null.
 */
package com.elnebex.android.client.backup.contacts;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import com.elnebex.android.client.MyApplicationAbstract;
import com.elnebex.android.client.backup.contacts.data.AddressData;
import com.elnebex.android.client.backup.contacts.data.Contact;
import com.elnebex.android.client.backup.contacts.data.EmailData;
import com.elnebex.android.client.backup.contacts.data.PhoneNumber;
import com.elnebex.android.client.logging.JottaLog;
import com.elnebex.android.client.utility.validators.EmailValidator;

import java.util.ArrayList;
import java.util.List;

/**
 * Read contacts including non-phone accounts and write contacts to phone.
 */
public class ContactsReaderWriter {

    /**
     * Queries the generic Data table, so the MIME type must be part of the selection to keep only
     * postal rows. Columns are read by position, 0 for the address text and 1 for the type,
     * matching the PROJECTION order. Returns an empty list when the cursor is null, has no rows,
     * or the query throws.
     */
    public static List<AddressData> getAddressesForContact(int recordNumber) {

        List<AddressData> addressesForContact = new ArrayList<>();
        Cursor addressCursor = null;

        try {
            final String[] PROJECTION = new String[]{
                    ContactsContract.CommonDataKinds.StructuredPostal.DATA,
                    ContactsContract.CommonDataKinds.StructuredPostal.TYPE
            };

            final String WHERE =
                    ContactsContract.CommonDataKinds.Organization.RAW_CONTACT_ID + " = ? AND " +
                            ContactsContract.Data.MIMETYPE + " = ?";
            final String[] WHERE_PARAMS = new String[]{
                    String.valueOf(recordNumber),
                    ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE
            };

            ContentResolver resolver = MyApplicationAbstract.getAppContext().getContentResolver();
            addressCursor = resolver.query(ContactsContract.Data.CONTENT_URI, PROJECTION, WHERE, WHERE_PARAMS, null);
            if (addressCursor != null) {
                while (addressCursor.moveToNext()) {
                    AddressData addressData = new AddressData();
                    addressData.setAddress(addressCursor.getString(0));
                    addressData.setType(addressCursor.getInt(1));
                    addressesForContact.add(addressData);
                }
            }
        } catch (Exception e) {
            JottaLog.ex(e);
        } finally {
            // Closing in finally releases the cursor even when reading a row throws part way
            // through.
            if (addressCursor != null) {
                addressCursor.close();
            }
        }

        return addressesForContact;
    }

    /**
     * Uses the phone-specific content URI, which already limits rows to phone entries, so only the
     * raw contact id is filtered. Positions 0, 1 and 2 follow PROJECTION: number, type, label. Any
     * exception during the query or the read is logged, and the numbers read before it are
     * returned.
     */
    public static List<PhoneNumber> getPhoneNumbersForContact(int recordNumber) {

        List<PhoneNumber> phoneNumbersForContact = new ArrayList<>();
        Cursor phoneCursor = null;

        try {

            final String[] PROJECTION = new String[]{
                    ContactsContract.CommonDataKinds.Phone.NUMBER,
                    ContactsContract.CommonDataKinds.Phone.TYPE,
                    ContactsContract.CommonDataKinds.Phone.LABEL
            };

            final String WHERE =
                    ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID + " = ?";
            final String[] WHERE_PARAMS = new String[]{String.valueOf(recordNumber)};

            ContentResolver resolver = MyApplicationAbstract.getAppContext().getContentResolver();
            phoneCursor = resolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, PROJECTION, WHERE, WHERE_PARAMS, null);
            // moveToFirst followed by a do-while visits every row once, and a cursor with no rows
            // leaves the list empty.
            if (phoneCursor.moveToFirst()) {
                do {
                    PhoneNumber phoneNumber = new PhoneNumber();
                    phoneNumber.setPhoneNumber(phoneCursor.getString(0));
                    phoneNumber.setType(phoneCursor.getInt(1));
                    phoneNumber.setLabel(phoneCursor.getString(2));

                    phoneNumbersForContact.add(phoneNumber);
                } while (phoneCursor.moveToNext());
            }

        } catch (Exception e) {
            JottaLog.ex(e);
        } finally {
            if (phoneCursor != null) {
                phoneCursor.close();
            }
        }

        return phoneNumbersForContact;
    }

    /**
     * Follows the same pattern as the phone lookup, against the email content URI: position 0 is
     * the address, 1 the type and 2 the label. A null cursor or a cursor with no rows gives an
     * empty list.
     */
    public static List<EmailData> getEmailsForContact(int recordNumber) {

        List<EmailData> emailsForContact = new ArrayList<>();
        Cursor emailCursor = null;

        try {

            final String[] PROJECTION = new String[]{
                    ContactsContract.CommonDataKinds.Email.DATA,
                    ContactsContract.CommonDataKinds.Email.TYPE,
                    ContactsContract.CommonDataKinds.Email.LABEL
            };

            final String WHERE =
                    ContactsContract.CommonDataKinds.Email.RAW_CONTACT_ID + " = ?";
            final String[] WHERE_PARAMS = new String[]{String.valueOf(recordNumber)};

            ContentResolver resolver = MyApplicationAbstract.getAppContext().getContentResolver();
            emailCursor = resolver.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, PROJECTION, WHERE, WHERE_PARAMS, null);
            if (emailCursor != null && emailCursor.moveToFirst()) {
                do {
                    EmailData emailData = new EmailData();
                    emailData.setAddress(emailCursor.getString(0));
                    emailData.setType(emailCursor.getInt(1));
                    emailData.setLabel(emailCursor.getString(2));

                    emailsForContact.add(emailData);
                } while (emailCursor.moveToNext());
            }

        } catch (Exception e) {
            JottaLog.ex(e);
        } finally {
            if (emailCursor != null) {
                emailCursor.close();
            }
        }

        return emailsForContact;
    }


    /**
     * The account is resolved first because it decides both the raw contact's account columns and
     * whether a group membership row is added. The id returned by insertContact is not passed on.
     */
    public static void writeContact(Contact contact) {
        Account account = getAccountForContact(contact);
        insertContact(contact, account);
    }

    /**
     * Writes an aggregation exception of type KEEP_TOGETHER for the two raw contact ids, which
     * tells the provider to aggregate them into one contact. It is sent as a single-operation
     * batch, and a failure is only logged.
     */
    private static void combineRawContacts(String contactId1, String contactId2) {
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();

        ops.add(
                ContentProviderOperation
                        .newUpdate(ContactsContract.AggregationExceptions.CONTENT_URI)
                        .withValue(
                                ContactsContract.AggregationExceptions.RAW_CONTACT_ID1,
                                contactId1)
                        .withValue(ContactsContract.AggregationExceptions.RAW_CONTACT_ID2,
                                contactId2)
                        .withValue(
                                ContactsContract.AggregationExceptions.TYPE,
                                ContactsContract.AggregationExceptions.TYPE_KEEP_TOGETHER)
                        .build());
        try {
            MyApplicationAbstract.getAppContext().getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
        } catch (Exception ex) {
            JottaLog.ex(ex);
        }
    }

    /**
     * Prefers the device account whose type and name both match the account stored on the contact.
     * Otherwise it falls back to the first account of type com.google, and returns null when
     * neither exists. For example, a contact saved from an account that is missing on this device,
     * where two Google accounts exist, is written to the first Google account in the returned
     * array.
     */
    private static Account getAccountForContact(Contact contact) {

        Account account = null;

        String accountClass = contact.getAccountType();
        String accountName = contact.getAccountName();

        AccountManager manager = AccountManager.get(MyApplicationAbstract.getAppContext());
        Account[] accounts = manager.getAccountsByType(accountClass);
        if (accounts.length != 0) {
            for (Account a : accounts) {
                if (a.name.equals(accountName))
                    return a;
            }
        }

        accounts = manager.getAccountsByType("com.google");
        if (accounts.length != 0) {
            return accounts[0];
        }

        return account;
    }

    /**
     * Finds a visible group (GROUP_VISIBLE = 1) owned by exactly this account type and name, and
     * returns the id of the first match. If no row matches or the query throws, the default id "1"
     * set below is returned instead.
     */
    private static String getGroupForAccount(Account account) {

        String groupId = "1";
        Cursor cursor = null;

        try {

            final String[] PROJECTION = new String[]{ContactsContract.Groups._ID};
            final String WHERE = ContactsContract.Groups.GROUP_VISIBLE + " = ? AND " + ContactsContract.Groups.ACCOUNT_TYPE + " = ? AND " + ContactsContract.Groups.ACCOUNT_NAME + " = ? ";
            final String[] WHERE_PARAMS = new String[]{"1", account.type, account.name};
            ContentResolver resolver = MyApplicationAbstract.getAppContext().getContentResolver();
            cursor = resolver.query(ContactsContract.Groups.CONTENT_URI, PROJECTION, WHERE, WHERE_PARAMS, null);
            if (cursor.moveToFirst()) {
                groupId = cursor.getString(0);
            }

        } catch (Exception e) {
            JottaLog.ex(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return groupId;
    }

    /**
     * Returns the id of the newly created raw contact, or null on failure.
     */
    private static String insertContact(Contact contact, Account account) {

        // Stays null unless the batch succeeds and its first result carries a URI.
        String contactId = null;

        final ArrayList<ContentProviderOperation> operationList = new ArrayList<>();

        try {

            // With no account, both account columns are inserted as null, so the raw contact is
            // not tied to any account.
            String accountName = null;
            String accountType = null;
            if (account != null) {
                accountName = account.name;
                accountType = account.type;
            }

            // INSERT RAW CONTACT
            ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(
                    ContactsContract.RawContacts.CONTENT_URI)
                    .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, accountType)
                    .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, accountName);
            // This must be operation 0. Each following Data insert uses
            // withValueBackReference(..., 0) to take the new raw contact's id from this
            // operation's result.
            operationList.add(builder.build());

            // Group membership is added only when an account exists, because the group lookup
            // filters by account type and name.
            if (account != null) {
                // ADD CONTACT TO THE ACCOUNT'S VISIBLE GROUP
                addAccountGroupOperation(operationList, account);
            }

            // INSERT NAME
            builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID, 0)
                    .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, contact.getName());
            operationList.add(builder.build());

            // INSERT EMAILS
            insertEmailValues(contact, operationList);

            // INSERT NUMBERS
            insertPhoneValues(contact, operationList);

            // INSERT ADDRESSES
            insertAddressValues(contact, operationList);

            ContentResolver resolver = MyApplicationAbstract.getAppContext().getContentResolver();
            // applyBatch runs the operations in list order. If it throws, the exception is logged
            // below and contactId stays null.
            final ContentProviderResult[] result = resolver.applyBatch(ContactsContract.AUTHORITY, operationList);
            if (result != null && result.length > 0) {
                Uri contactUri = result[0].uri;
                if (contactUri != null) {
                    // The raw contact URI ends with its row id, so for a result URI ending in
                    // raw_contacts/42 the returned id is "42".
                    contactId = contactUri.getLastPathSegment().trim();
                }
            }

        } catch (Exception e) {
            JottaLog.ex(e);
        }

        return contactId;
    }

    /**
     * Appends a GroupMembership data row that links the raw contact from operation 0 to the group
     * found by getGroupForAccount. That lookup runs a provider query while the batch is still
     * being built.
     */
    private static void addAccountGroupOperation(ArrayList<ContentProviderOperation> operationList, Account account) {
        String groupId = getGroupForAccount(account);
        operationList.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(
                        ContactsContract.CommonDataKinds.GroupMembership.RAW_CONTACT_ID, 0)
                .withValue(
                        ContactsContract.Data.MIMETYPE,
                        ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID, groupId)
                .build());
    }

    /**
     * Adds one StructuredPostal insert per address, each linked to operation 0. A null address
     * list throws on size(); the exception is logged, and the contact is still written without
     * addresses.
     */
    private static void insertAddressValues(Contact contact, ArrayList<ContentProviderOperation> operationList) {
        try {
            if (contact.getAddresses().size() > 0) {
                for (AddressData address : contact.getAddresses()) {
                    ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                            .withValueBackReference(ContactsContract.CommonDataKinds.StructuredPostal.RAW_CONTACT_ID, 0)
                            .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE)
                            .withValue(ContactsContract.CommonDataKinds.StructuredPostal.DATA, address.getAddress())
                            .withValue(ContactsContract.CommonDataKinds.StructuredPostal.TYPE, address.getType());
                    operationList.add(builder.build());
                }
            }
        } catch (Exception e) {
            JottaLog.ex(e);
        }
    }

    /**
     * Adds one Phone insert per number, carrying number, type and label, each linked to operation
     * 0. An exception here is logged, and the operations already appended stay in the batch.
     */
    private static void insertPhoneValues(Contact contact, ArrayList<ContentProviderOperation> operationList) {
        try {
            if (contact.getNumbers().size() > 0) {
                for (PhoneNumber number : contact.getNumbers()) {
                    ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                            .withValueBackReference(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID, 0)
                            .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                            .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, number.getPhoneNumber())
                            .withValue(ContactsContract.CommonDataKinds.Phone.TYPE, number.getType())
                            .withValue(ContactsContract.CommonDataKinds.Phone.LABEL, number.getLabel());
                    operationList.add(builder.build());
                }
            }
        } catch (Exception e) {
            JottaLog.ex(e);
        }
    }

    /**
     * Adds one Email insert per address, carrying address, type and label, each linked to
     * operation 0. An exception here is logged, and the contact is still written with its other
     * rows.
     */
    private static void insertEmailValues(Contact contact, ArrayList<ContentProviderOperation> operationList) {
        try {
            if (contact.getEmails().size() > 0) {
                for (EmailData email : contact.getEmails()) {
                    ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                            .withValueBackReference(ContactsContract.CommonDataKinds.Email.RAW_CONTACT_ID, 0)
                            .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)
                            .withValue(ContactsContract.CommonDataKinds.Email.DATA, email.getAddress())
                            .withValue(ContactsContract.CommonDataKinds.Email.TYPE, email.getType())
                            .withValue(ContactsContract.CommonDataKinds.Email.LABEL, email.getLabel());
                    operationList.add(builder.build());
                }
            }
        } catch (Exception e) {
            JottaLog.ex(e);
        }
    }

    /**
     * Searches the Data table for a row whose DISPLAY_NAME equals a search string built from the
     * contact's name. Returns the raw contact id of the first match, or null when nothing matches
     * or the query throws.
     */
    private static String checkIfContactExists(Contact contact) {

        String contactId = null;
        Cursor cursor = null;

        String name = contact.getName();

        // Defines a variable for the search string
        String mSearchString;

        // If the search value is an email address
        EmailValidator emailValidator = new EmailValidator();
        boolean validEMailResult = emailValidator.validate(name);

        if (validEMailResult) {

            // Formats a query that matches the name
            mSearchString = name.substring(0, name.indexOf(".")) +
                    " " +
                    name.substring(name.indexOf(".") + 1).replace(".", ". ");
        } else {
            // The search value isn't an email address, so it's assumed to be a name.
            // Just copies the input value into the search string
            mSearchString = name;
        }

        // Defines the columns to return in the result Cursor
        final String[] RESULT_PROJECTION = new String[]{
                ContactsContract.Contacts.Data.RAW_CONTACT_ID,
        };

        // Defines the search criteria for the query
        final String mSearchCriteria = ContactsContract.Data.DISPLAY_NAME +
                "=?";

        final String[] mSelectionArgs = {mSearchString};

        try {

            // Does a query against the table and returns a Cursor object
            ContentResolver resolver = MyApplicationAbstract.getAppContext().getContentResolver();
            cursor = resolver.query(
                    ContactsContract.Data.CONTENT_URI,  // The content URI of the table
                    RESULT_PROJECTION,                  // The columns to return for each row
                    mSearchCriteria,                    // Selection criteria
                    mSelectionArgs,                     // Selection criteria
                    null);                     // The sort order for the returned rows

            if (cursor != null && cursor.moveToFirst()) {
                // The column is located by name rather than by position; it is the only column in
                // RESULT_PROJECTION.
                contactId = cursor.getString(cursor.getColumnIndex(
                        ContactsContract.Data.RAW_CONTACT_ID));
            }

        } catch (Exception e) {
            JottaLog.ex(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return contactId;

    }

}
