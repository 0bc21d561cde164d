/*
 * Builds the visual parts of a contact: base64 photos decoded through a shared, thread-safe cache,
 * circular avatars of a fixed size, and display labels. Both `avatar` overloads go through
 * `cachedPhoto` first. When there is no usable photo, they fall back to a circle coloured by
 * hashing the name into a fixed palette, with an initial on top. All members are static, so
 * callers share one cache.
 */
package com.ralsator.mac.ui.components;

import com.ralsator.mac.network.ContactEntry;

import java.io.ByteArrayInputStream;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javafx.scene.image.Image;

/**
 * Shared rendering helpers for contacts.
 */
public final class ContactUi {
    private ContactUi() {}

    // Decoded images cached by their encoded string.
    private static final Map<String, Image> PHOTO_CACHE = new ConcurrentHashMap<>();

    /** Decodes (and caches) a base64 photo, or null when there is none or it cannot be decoded. */
    public static Image cachedPhoto(String photoBase64) {
        if (photoBase64 == null || photoBase64.isBlank()) return null;
        // `ConcurrentHashMap` records no mapping when the function returns null, so strings that
        // fail to decode are decoded again on every call rather than cached.
        return PHOTO_CACHE.computeIfAbsent(photoBase64, ContactUi::decode);
    }

    private static Image decode(String photoBase64) {
        try {
            byte[] bytes = Base64.getDecoder().decode(photoBase64);
            Image image = new Image(new ByteArrayInputStream(bytes));
            // The image loads synchronously from the byte stream; undecodable image data sets the
            // error flag instead of throwing, so both failure paths end in null.
            return image.isError() ? null : image;
        } catch (IllegalArgumentException malformed) {
            return null;
        }
    }

    private static final String[] AVATAR_PALETTE = {
        "#0b57d0", "#146c2e", "#b3261e", "#6750a4",
        "#00639b", "#a23f17", "#006874", "#904d00"
    };

    private static String paletteColorFor(ContactEntry contact) {
        // Contacts that are null, have no name or have a blank name all map to "?", so they share
        // a single colour.
        String key = (contact == null || contact.name == null || contact.name.isBlank())
            ? "?" : contact.name;
        // `floorMod` keeps the index between 0 and 7 even for negative hash codes: a hash of -3
        // gives 5, where `%` would give -3 and throw.
        int idx = Math.floorMod(key.hashCode(), AVATAR_PALETTE.length);
        return AVATAR_PALETTE[idx];
    }

    /**
     * A circular avatar: the contact photo clipped to a circle, or a hashed-color circle
     * with the contact's first letter.
     */
    public static javafx.scene.layout.StackPane avatar(ContactEntry contact, double size) {
        javafx.scene.layout.StackPane holder = new javafx.scene.layout.StackPane();
        // Setting pref, min and max to the same value stops parent layouts from stretching or
        // shrinking the avatar.
        holder.setPrefSize(size, size);
        holder.setMinSize(size, size);
        holder.setMaxSize(size, size);

        Image photo = contact != null ? cachedPhoto(contact.photoBase64) : null;
        if (photo != null) {
            javafx.scene.image.ImageView iv = new javafx.scene.image.ImageView(photo);
            iv.setFitWidth(size);
            iv.setFitHeight(size);
            // The photo is stretched to a square so the circular clip is always fully covered;
            // non-square photos are distorted rather than letterboxed.
            iv.setPreserveRatio(false);
            iv.setSmooth(true);
            // Size 40 gives a clip centred at (20, 20) with radius 20, an inscribed circle in the
            // image's own coordinates.
            javafx.scene.shape.Circle clip = new javafx.scene.shape.Circle(size / 2, size / 2, size / 2);
            iv.setClip(clip);
            holder.getChildren().add(iv);
        } else {
            // The circle is created around the origin, but the `StackPane` centres its children,
            // so it still lands in the middle of the holder.
            javafx.scene.shape.Circle bg = new javafx.scene.shape.Circle(size / 2);
            bg.getStyleClass().add("contact-avatar-fallback-bg");
            // An inline style takes precedence over stylesheet rules for the style class, so the
            // palette colour wins over any fill the class sets.
            bg.setStyle("-fx-fill: " + paletteColorFor(contact) + "; -fx-stroke: transparent;");
            javafx.scene.control.Label initial = new javafx.scene.control.Label(
                contact != null ? contact.initial() : "?");
            initial.getStyleClass().add("contact-avatar-fallback-initial");
            // The font scales with the avatar but has a 12px floor: size 40 gives 15.2px, while
            // size 24 gives 9.12, which is raised to 12.
            initial.setStyle("-fx-text-fill: white; -fx-font-size: " + Math.max(12, size * 0.38) + "px;");
            holder.getChildren().addAll(bg, initial);
        }
        return holder;
    }

    /**
     * A circular avatar from a raw photo and name: the photo clipped to a circle, or a
     * hashed-color circle with the name's first character.
     */
    public static javafx.scene.layout.StackPane avatar(String photoBase64, String name, double size) {
        javafx.scene.layout.StackPane holder = new javafx.scene.layout.StackPane();
        holder.setPrefSize(size, size);
        holder.setMinSize(size, size);
        holder.setMaxSize(size, size);

        Image photo = cachedPhoto(photoBase64);
        if (photo != null) {
            javafx.scene.image.ImageView iv = new javafx.scene.image.ImageView(photo);
            iv.setFitWidth(size);
            iv.setFitHeight(size);
            iv.setPreserveRatio(false);
            iv.setSmooth(true);
            javafx.scene.shape.Circle clip = new javafx.scene.shape.Circle(size / 2, size / 2, size / 2);
            iv.setClip(clip);
            holder.getChildren().add(iv);
        } else {
            javafx.scene.shape.Circle bg = new javafx.scene.shape.Circle(size / 2);
            bg.getStyleClass().add("contact-avatar-fallback-bg");
            // Uses the same key and hashing as `paletteColorFor`, so a given name gets the same
            // colour from either overload.
            String key = (name != null && !name.isBlank()) ? name : "?";
            int idx = Math.floorMod(key.hashCode(), AVATAR_PALETTE.length);
            bg.setStyle("-fx-fill: " + AVATAR_PALETTE[idx] + "; -fx-stroke: transparent;");
            
            String initialChar = "?";
            if (name != null && !name.isBlank()) {
                String clean = name.trim();
                if (!clean.isEmpty()) {
                    // Takes the first UTF-16 char after trimming, so leading spaces do not produce
                    // a blank initial. The ROOT locale keeps the upper-casing independent of the
                    // user's locale.
                    initialChar = clean.substring(0, 1).toUpperCase(java.util.Locale.ROOT);
                }
            }
            
            javafx.scene.control.Label initial = new javafx.scene.control.Label(initialChar);
            initial.getStyleClass().add("contact-avatar-fallback-initial");
            initial.setStyle("-fx-text-fill: white; -fx-font-weight: bold; -fx-font-size: " + Math.max(12, size * 0.38) + "px;");
            holder.getChildren().addAll(bg, initial);
        }
        return holder;
    }

    /**
     * The label with its first letter capitalized for display ("cell" → "Cell"), or
     * "Other" when there is none.
     */
    public static String labelText(String label) {
        // Blank input such as "  " gives "Other". Otherwise only the first char changes and the
        // rest is kept as is, so "mOBILE" becomes "MOBILE".
        if (label == null || label.isBlank()) return "Other";
        return label.substring(0, 1).toUpperCase(java.util.Locale.ROOT) + label.substring(1);
    }
}
