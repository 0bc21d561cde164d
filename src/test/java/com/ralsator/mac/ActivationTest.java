package com.ralsator.mac;

import static org.junit.jupiter.api.Assertions.*;

import com.ralsator.mac.config.AppConfig;
import com.ralsator.mac.config.LicenseManager;
import com.ralsator.mac.config.SecurityEnforcer;
import com.ralsator.mac.config.TrialService;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;

import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The licence gate at start, the trial, activation and buying a licence. */
class ActivationTest {
    /**
     * The licence file in the config folder. Each test starts with it deleted.
     */
    private final Path license = AppConfig.configDir().resolve("license.dat");

    @BeforeEach
    void clean() throws Exception {
        Fx.start();
        Files.deleteIfExists(license);
    }

    @AfterEach
    void closeWindows() {
        // Copied first, because hiding windows changes Window.getWindows while it is being
        // iterated.
        Fx.run(() -> new java.util.ArrayList<>(Window.getWindows()).forEach(Window::hide));
    }

    private void startApp() {
        Fx.run(() -> {
            // Runs the real start-up on the FX thread. A failure there is rethrown into the test.
            try { new MainApp().start(new Stage()); } catch (Exception e) { throw new RuntimeException(e); }
        });
    }

    @Test
    void startStopsAtActivationWindowAndOffersTrialOnlyWithoutLicenseFile() throws Exception {
        startApp();
        assertNotNull(Fx.call(() -> Fx.labeled(Label.class,
            "Welcome! Start your free 7-day trial (no credit card needed) or enter a license key.")));
        assertNotNull(Fx.call(() -> Fx.labeled(Button.class, "Start 7-Day Free Trial (no card)")));
        closeWindows();

        // A licence whose signature does not verify grants nothing, and the trial is not offered again.
        Files.createDirectories(license.getParent());
        Files.writeString(license, "expires=lifetime|" + Base64.getEncoder().encodeToString(new byte[256]));
        // Refused both by the licence status and by the SMS feature gate.
        assertFalse(LicenseManager.checkAccessStatus().isGranted);
        assertFalse(SecurityEnforcer.checkGate(SecurityEnforcer.FEAT_SMS));
        startApp();
        assertNotNull(Fx.call(() -> Fx.labeled(Label.class,
            "Your license is invalid or your subscription has expired. Please activate to continue.")));
        // Once any licence file exists, the trial button is no longer shown.
        assertNull(Fx.call(() -> Fx.labeled(Button.class, "Start 7-Day Free Trial (no card)")));
    }

    @Test
    void freeTrialIsRefusedWithTheServersMessage() {
        // The trial server cannot be reached in tests, so this is a connection error. The window
        // must show exactly the same message.
        TrialService.Result res = TrialService.startOrRefresh();
        assertFalse(res.ok);
        assertEquals("Connection error. Check your internet.", res.message);

        startApp();
        Fx.run(() -> Fx.labeled(Button.class, "Start 7-Day Free Trial (no card)").fire());
        Fx.waitFor("the trial refusal", () -> Fx.labeled(Label.class, res.message) != null);
        // A refused trial writes no licence file.
        assertFalse(Files.exists(license));
    }

    @Test
    void activationNeedsAKeyAndReachesNoServer() {
        startApp();
        Fx.run(() -> Fx.labeled(Button.class, "Activate License").fire());
        // An empty key field is rejected before any network call.
        assertNotNull(Fx.call(() -> Fx.labeled(Label.class, "Please enter a license key.")));

        Fx.run(() -> {
            Window w = Fx.labeled(Button.class, "Activate License").getScene().getWindow();
            // The key field is the first TextField of the activation window.
            Fx.all(w.getScene().getRoot(), TextField.class, t -> true).get(0).setText("ABCD-1234");
            Fx.labeled(Button.class, "Activate License").fire();
        });
        Fx.waitFor("the connection error", () -> Fx.labeled(Label.class, "Connection error. Check your internet.") != null);
        assertFalse(Files.exists(license));
        assertFalse(LicenseManager.verifyAccess());
    }

    @Test
    void buyLicenseOpensTheVendorPage() throws Exception {
        Path log = Desktop.OPENER_LOG;
        Files.deleteIfExists(log);
        startApp();
        Fx.run(() -> Fx.labeled(Button.class, "Buy License ($)").fire());
        Fx.waitFor("the opener", () -> Files.exists(log));
        // The opener records the target it was given in OPENER_LOG. The button must pass exactly
        // the vendor page.
        assertEquals("https://app-vendor.example", Files.readString(log).trim());
    }
}
