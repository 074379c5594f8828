/*
 * Serializable list of Contact entries that serves as a contact-list request and is read back as
 * plain login strings.
 */
package com.jalrero.dysolve.core.inet;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.ListIterator;

public class ContactList implements Serializable {

    public static final int GET_CONTACTS = 301;

    private LinkedList <Contact> contacts;

    public ContactList () {
        contacts = new LinkedList <> ();
    }

    public void addContact (Contact contact) {
        contacts.add(contact);
    }

    /**
     * Copies each contact's login into a new array in insertion order; an empty list gives a
     * zero-length array.
     */
    public String[] getContacts() {
        String[] list = new String[contacts.size()];
        ListIterator<Contact> li = contacts.listIterator();
        int i = 0;
        while (li.hasNext()) {
            list[i++] = li.next().getContactLogin();
        }

        return list;
    }
}
