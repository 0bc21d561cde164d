package com.ralsator.mac.network;

import java.util.Locale;

/** A phone contact as synced from the phone (CONTACTS). */
public class ContactEntry {
    public final String name;
    public final String number;
    public final String label;
    public final String photoBase64;

    public ContactEntry(String name, String number, String label, String photoBase64) {
        this.name = name;
        this.number = number;
        this.label = label;
        this.photoBase64 = photoBase64;
    }

    /** First letter of the trimmed name, upper case; "?" when the name is blank. */
    public String initial() {
        if (name == null || name.isBlank()) return "?";
        // Trimmed first, so leading spaces do not produce a blank initial. Locale.ROOT keeps
        // upper-casing independent of the system language.
        return name.trim().substring(0, 1).toUpperCase(Locale.ROOT);
    }
}
