/*
 * Draws small JavaFX badges for a few app brands from vector shapes and colors, with no image
 * resources. detect turns an app label into a Brand through lowercase substring checks, and
 * callers pass a non-null result to badge or glyph. badge puts a rounded, brand-colored tile under
 * the glyph, drawn at 62% of the tile size, and glyph sends each brand to its own private builder.
 * Most builders lay out shapes on a 24-unit design grid scaled by size/24 and wrap them in a
 * StackPane that centres them.
 */
package com.ralsator.mac.ui;

import java.util.Locale;

import javafx.geometry.Insets;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.scene.paint.CycleMethod;
import javafx.scene.paint.LinearGradient;
import javafx.scene.paint.Stop;
import javafx.scene.shape.Rectangle;
import javafx.scene.shape.SVGPath;
import javafx.scene.shape.StrokeLineCap;
import javafx.scene.shape.StrokeLineJoin;

/**
 * Renders small colored brand glyphs for well-known app names, matched
 * by a hardcoded list of name fragments.
 */
public final class BrandIcons {
    private BrandIcons() {}

    public enum Brand { WHATSAPP, GMAIL, INSTAGRAM, SLACK, CALENDAR }

    /** Maps an app label to a known brand, or null if it's unknown. */
    public static Brand detect(String appName) {
        if (appName == null || appName.isBlank()) return null;
        String n = appName.toLowerCase(Locale.ROOT);
        // Checks run in order and the first match wins: "Gmail Calendar" passes the mail test
        // before the calendar test and returns GMAIL, and the bare "mail" fragment also maps names
        // such as "Mail" or "Hotmail" to GMAIL.
        if (n.contains("whatsapp"))             return Brand.WHATSAPP;
        if (n.contains("gmail") || n.contains("mail")) return Brand.GMAIL;
        if (n.contains("instagram"))            return Brand.INSTAGRAM;
        if (n.contains("slack"))                return Brand.SLACK;
        if (n.contains("calendar"))             return Brand.CALENDAR;
        return null;
    }

    /** A small rounded-rect brand tile (icon on its brand color). */
    public static StackPane badge(Brand brand, double size) {
        StackPane holder = new StackPane();
        // Setting pref, min and max to the same size keeps the parent layout from stretching or
        // shrinking the tile.
        holder.setPrefSize(size, size);
        holder.setMinSize(size, size);
        holder.setMaxSize(size, size);
        holder.setPadding(Insets.EMPTY);

        Rectangle bg = new Rectangle(size, size);
        // Corner arcs and glyph size scale with the tile: at size 40 the arcs are 11.2 and the
        // glyph is drawn at 24.8.
        bg.setArcWidth(size * 0.28);
        bg.setArcHeight(size * 0.28);

        // glyph switches on brand, so a null brand throws NullPointerException here; a caller must
        // check detect's result before calling.
        Node glyph = glyph(brand, size * 0.62);

        // Unlike the switch expression in glyph, this statement has a default, so a new Brand
        // still compiles here but keeps the Rectangle's default fill until a case is added.
        switch (brand) {
            case WHATSAPP:
                bg.setFill(Color.web("#25D366"));
                break;
            case GMAIL:
                // The white tiles for Gmail and Slack get a pale 1px stroke that marks the tile
                // edge.
                bg.setFill(Color.WHITE);
                bg.setStroke(Color.web("#eef0f4"));
                bg.setStrokeWidth(1.0);
                break;
            case INSTAGRAM:
                // A proportional gradient from (0,1) to (1,0) runs from the bottom-left corner to
                // the top-right, yellow through pink to blue.
                bg.setFill(new LinearGradient(0, 1, 1, 0, true, CycleMethod.NO_CYCLE,
                        new Stop(0.0, Color.web("#FEDA75")),
                        new Stop(0.5, Color.web("#D62976")),
                        new Stop(1.0, Color.web("#4F5BD5"))));
                break;
            case SLACK:
                bg.setFill(Color.WHITE);
                bg.setStroke(Color.web("#eef0f4"));
                bg.setStrokeWidth(1.0);
                break;
            case CALENDAR:
                bg.setFill(Color.web("#4285F4"));
                break;
            default:
                break;
        }

        // Child order sets paint order: the background comes first and the glyph goes on top, and
        // StackPane centres both.
        holder.getChildren().addAll(bg, glyph);
        return holder;
    }

    /** A standalone brand glyph at a given size. */
    public static Node glyph(Brand brand, double size) {
        // This switch expression over the enum has no default and must cover every constant, so
        // adding a Brand fails to compile until a builder is added here.
        return switch (brand) {
            case WHATSAPP  -> whatsappGlyph(size);
            case GMAIL     -> gmailGlyph(size);
            case INSTAGRAM -> instagramGlyph(size);
            case SLACK     -> slackGlyph(size);
            case CALENDAR  -> calendarGlyph(size);
        };
    }

    private static Node whatsappGlyph(double size) {
        // The familiar white phone-in-chat-bubble mark, reduced to just the
        // phone.
        SVGPath phone = Icons.make(
                "M6.62 10.79C8.06 13.62 10.38 15.93 13.21 17.38L15.41 15.18C15.68 14.91 16.08 14.82 16.43 14.94C17.55 15.31 18.75 15.51 20 15.51C20.55 15.51 21 15.96 21 16.51V20C21 20.55 20.55 21 20 21C10.61 21 3 13.39 3 4C3 3.45 3.45 3 4 3H7.5C8.05 3 8.5 3.45 8.5 4C8.5 5.25 8.7 6.45 9.07 7.57C9.18 7.92 9.1 8.31 8.82 8.59L6.62 10.79Z",
                size);
        // White so the mark stands out on the green WhatsApp tile.
        phone.setFill(Color.WHITE);
        return phone;
    }

    private static Node gmailGlyph(double size) {
        // Small red-outlined envelope with a chevron flap, a simplified
        // outline rather than the exact multi-color logo.
        double scale = size / 24.0;
        // At size 24.8 (a 40px badge) scale is about 1.033, so the envelope is about 15.5 by 11.4.
        Rectangle envelope = new Rectangle(15 * scale, 11 * scale);
        envelope.setFill(null);
        envelope.setStroke(Color.web("#EA4335"));
        envelope.setStrokeWidth(1.5 * scale);
        envelope.setArcWidth(2.8 * scale);
        envelope.setArcHeight(2.8 * scale);

        SVGPath chevron = new SVGPath();
        chevron.setContent("M0 0 L7.5 5.4 L15 0");
        chevron.setLayoutX(0);
        chevron.setLayoutY(0);
        // The chevron is scaled as a node rather than through scaled coordinates, so its 1.5
        // stroke width is scaled too and matches the envelope's 1.5*scale stroke.
        chevron.setScaleX(scale);
        chevron.setScaleY(scale);
        chevron.setFill(null);
        chevron.setStroke(Color.web("#EA4335"));
        chevron.setStrokeWidth(1.5);
        chevron.setStrokeLineCap(StrokeLineCap.ROUND);
        chevron.setStrokeLineJoin(StrokeLineJoin.ROUND);

        // StackPane centres the envelope and the chevron each on its own, by their unscaled layout
        // bounds.
        StackPane stack = new StackPane(envelope, chevron);
        stack.setPrefSize(size, size);
        return stack;
    }

    private static Node instagramGlyph(double size) {
        // White outlined rounded-square + lens + dot, like a glyph
        // sitting on Instagram's gradient badge.
        double scale = size / 24.0;
        Rectangle frame = new Rectangle(12 * scale, 12 * scale);
        frame.setArcWidth(5 * scale);
        frame.setArcHeight(5 * scale);
        frame.setFill(null);
        frame.setStroke(Color.WHITE);
        frame.setStrokeWidth(1.6 * scale);

        javafx.scene.shape.Circle lens = new javafx.scene.shape.Circle(3.2 * scale);
        lens.setFill(null);
        lens.setStroke(Color.WHITE);
        lens.setStrokeWidth(1.6 * scale);

        javafx.scene.shape.Circle dot = new javafx.scene.shape.Circle(1.0 * scale);
        dot.setFill(Color.WHITE);
        // A Circle is centred on its local origin by default, so this offset moves the dot 4.2
        // units right of and above that origin.
        dot.setTranslateX(4.2 * scale);
        dot.setTranslateY(-4.2 * scale);

        // A Group does not lay out its children, so each shape keeps its own coordinates and
        // translations; the StackPane then centres the group's combined bounds.
        Group g = new Group(frame, lens, dot);
        StackPane stack = new StackPane(g);
        stack.setPrefSize(size, size);
        return stack;
    }

    private static Node slackGlyph(double size) {
        // Four rounded bars in Slack's blue/green/yellow/red, arranged
        // like its quadrant mark.
        double scale = size / 24.0;
        // Blue and yellow are vertical 3x8 bars and green and red are horizontal 8x3 bars, each
        // starting at the group origin until the translations below spread them out.
        Rectangle blue = bar(3 * scale, 8 * scale, "#36C5F0");
        Rectangle green = bar(8 * scale, 3 * scale, "#2EB67D");
        Rectangle yellow = bar(3 * scale, 8 * scale, "#ECB22E");
        Rectangle red = bar(8 * scale, 3 * scale, "#E01E5A");

        blue.setTranslateX(-1.9 * scale);  blue.setTranslateY(-3.9 * scale);
        green.setTranslateX(1.9 * scale);  green.setTranslateY(-1.9 * scale);
        yellow.setTranslateX(1.9 * scale); yellow.setTranslateY(3.9 * scale);
        red.setTranslateX(-1.9 * scale);   red.setTranslateY(1.9 * scale);

        Group g = new Group(blue, green, yellow, red);
        StackPane stack = new StackPane(g);
        stack.setPrefSize(size, size);
        return stack;
    }

    private static Rectangle bar(double w, double h, String color) {
        Rectangle r = new Rectangle(w, h);
        // Arcs at 90% of the short side give nearly pill-shaped ends: a 3x8 bar gets 2.7-unit
        // corners.
        r.setArcWidth(Math.min(w, h) * 0.9);
        r.setArcHeight(Math.min(w, h) * 0.9);
        r.setFill(Color.web(color));
        return r;
    }

    private static Node calendarGlyph(double size) {
        // Blue header band on a white page with a blue date dot,
        // reading as "a calendar" at small sizes.
        double scale = size / 24.0;
        // The white page sits on the blue calendar tile, and the header and date dot are painted
        // over it in child order.
        Rectangle sheet = new Rectangle(14 * scale, 12 * scale);
        sheet.setArcWidth(3 * scale);
        sheet.setArcHeight(3 * scale);
        sheet.setFill(Color.WHITE);

        Rectangle header = new Rectangle(14 * scale, 3.6 * scale);
        header.setArcWidth(2 * scale);
        header.setArcHeight(2 * scale);
        header.setFill(Color.web("#1A56C4"));
        // Offsets are in scaled grid units from the centre (the stack centres each part), so the
        // header, page and dot keep their arrangement at any size.
        header.setTranslateY(-4.2 * scale);

        Rectangle todayDot = new Rectangle(3 * scale, 3 * scale);
        todayDot.setArcWidth(1.2 * scale);
        todayDot.setArcHeight(1.2 * scale);
        todayDot.setFill(Color.web("#4285F4"));
        // Moves the dot 2 units left of and below the centre, into the lower-left part of the page
        // under the header band.
        todayDot.setTranslateX(-2 * scale);
        todayDot.setTranslateY(2 * scale);

        StackPane stack = new StackPane(sheet, header, todayDot);
        stack.setPrefSize(size, size);
        return stack;
    }
}
