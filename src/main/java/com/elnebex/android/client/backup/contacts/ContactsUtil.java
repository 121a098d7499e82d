/*
 * Loads one Contact by parsing the JSON file at the given path with Gson. The reader is closed in
 * finally, and read or parse errors propagate to the caller.
 */
package com.elnebex.android.client.backup.contacts;

import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;
import com.elnebex.android.client.backup.contacts.data.Contact;

import java.io.FileReader;
import java.io.IOException;

public class ContactsUtil {
    public static Contact convertFileToContact(String filePath) throws IOException {
        Gson gson = new Gson();
        JsonReader jsonReader = new JsonReader(new FileReader(filePath));
        try {
            return gson.fromJson(jsonReader, Contact.class);
        } finally {
            jsonReader.close();
        }
    }
}
