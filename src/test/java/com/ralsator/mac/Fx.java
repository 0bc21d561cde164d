package com.ralsator.mac;

import static org.junit.jupiter.api.Assertions.fail;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javafx.application.Platform;
import javafx.event.Event;
import javafx.event.EventType;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.Labeled;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.stage.Window;

/** Test helpers: the FX toolkit, work on its thread, polling, and scene-graph look-ups. */
public final class Fx {
    /**
     * Guarded by the synchronized start(). Platform.startup throws if it is called a second time.
     */
    private static boolean started;

    private Fx() {}

    public static synchronized void start() {
        if (started) return;
        // Keeps the toolkit alive when close() hides every window at the end of a test.
        Platform.setImplicitExit(false);
        Platform.startup(() -> {});
        started = true;
    }

    public static <T> T call(Callable<T> work) {
        start();
        // On the FX thread the work runs directly. Posting it with runLater and waiting here would
        // deadlock.
        if (Platform.isFxApplicationThread()) {
            try { return work.call(); } catch (Exception e) { throw new AssertionError(e); }
        }
        CompletableFuture<T> f = new CompletableFuture<>();
        Platform.runLater(() -> {
            try { f.complete(work.call()); } catch (Throwable t) { f.completeExceptionally(t); }
        });
        try {
            // Waits at most 20 s. A failure of the work, or the timeout, becomes an AssertionError
            // that fails the test.
            return f.get(20, TimeUnit.SECONDS);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    public static void run(Runnable work) {
        call(() -> { work.run(); return null; });
    }

    /** Waits until the condition, checked on the FX thread, holds. */
    public static void waitFor(String what, BooleanSupplier condition) {
        // Polls for up to 15 s, every 50 ms. The condition runs on the FX thread, so it may read
        // the scene graph.
        long end = System.currentTimeMillis() + 15_000;
        while (System.currentTimeMillis() < end) {
            if (call(condition::getAsBoolean)) return;
            // An interrupt ends the wait early, and the test then fails.
            try { Thread.sleep(50); } catch (InterruptedException e) { break; }
        }
        fail("Timed out waiting for " + what);
    }

    public static <T extends Node> List<T> all(Node root, Class<T> type, Predicate<T> test) {
        List<T> found = new ArrayList<>();
        collect(root, type, test, found);
        return found;
    }

    private static <T extends Node> void collect(Node n, Class<T> type, Predicate<T> test, List<T> found) {
        // Pre-order walk, so get(0) of the result is the match nearest the root.
        if (type.isInstance(n) && test.test(type.cast(n))) found.add(type.cast(n));
        // A ScrollPane without a skin does not yet hold its content among its children, so the
        // content is visited directly. Once skinned, the content is reached through the children
        // and is not visited twice.
        if (n instanceof javafx.scene.control.ScrollPane sp && sp.getSkin() == null && sp.getContent() != null) collect(sp.getContent(), type, test, found);
        if (n instanceof Parent p) for (Node c : p.getChildrenUnmodifiable()) collect(c, type, test, found);
    }

    /** The first node of this type that passes the test, in any showing window. */
    public static <T extends Node> T find(Class<T> type, Predicate<T> test) {
        for (Window w : Window.getWindows()) {
            if (w.getScene() == null) continue;
            List<T> hits = all(w.getScene().getRoot(), type, test);
            if (!hits.isEmpty()) return hits.get(0);
        }
        return null;
    }

    /** The first labeled node whose text is {@code text}, in any showing window. */
    public static <T extends Labeled> T labeled(Class<T> type, String text) {
        return find(type, l -> text.equals(l.getText()));
    }

    /** A primary-button mouse event at these scene coordinates. */
    public static MouseEvent mouse(EventType<MouseEvent> type, double x, double y) {
        // Click count 1, still since press, no modifiers, no pick result.
        return new MouseEvent(type, x, y, x, y, MouseButton.PRIMARY, 1, false, false, false, false, true, false, false, false, false, false, null);
    }

    public static void click(Node n) {
        // Always at scene point (1,1), wherever the node is.
        Event.fireEvent(n, mouse(MouseEvent.MOUSE_CLICKED, 1, 1));
    }

    /** Matches a button whose tooltip reads {@code text}. */
    public static Predicate<Button> tip(String text) {
        return b -> b.getTooltip() != null && text.equals(b.getTooltip().getText());
    }

    public static void deleteTree(Path dir) throws Exception {
        if (!Files.exists(dir)) return;
        try (var walk = Files.walk(dir)) {
            // Reverse order deletes each file or child folder before its parent.
            for (Path p : walk.sorted(java.util.Comparator.reverseOrder()).toList()) Files.deleteIfExists(p);
        }
    }
}
