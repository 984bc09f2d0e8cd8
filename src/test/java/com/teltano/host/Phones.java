/*
 * Base for tests that keep every Phone they make in a list and, after each test, close them all
 * and then clear Phone.NETWORK.
 */
package com.teltano.host;

import org.junit.After;

import java.util.ArrayList;
import java.util.List;

/** The phones a test made, each closed after it. */
public abstract class Phones {
    private final List<Phone> phones = new ArrayList<>();

    protected Phone phone(String user, boolean connected) throws Exception {
        Phone phone = new Phone(user, connected);
        phones.add(phone);
        return phone;
    }

    @After
    public void closePhones() {
        phones.forEach(Phone::close);
        // Cleared only after every phone is closed, so the next test starts with an empty network.
        Phone.NETWORK.clear();
    }
}
