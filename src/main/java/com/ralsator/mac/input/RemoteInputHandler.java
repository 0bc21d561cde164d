package com.ralsator.mac.input;

import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.Robot;
import java.awt.event.InputEvent;

import org.json.JSONObject;

/**
 * The phone as this computer's touchpad (REMOTE_INPUT): moves the pointer, clicks and scrolls
 * through {@link Robot}.
 */
public final class RemoteInputHandler {

    private static Robot robot;

    private RemoteInputHandler() {}

    public static synchronized void handleMessage(JSONObject p) {
        try {
            // The Robot is made on first use. If that fails, the exception is caught below and
            // this message is dropped.
            if (robot == null) robot = new Robot();
            switch (p.optString("action")) {
                case "move" -> {
                    Point at = MouseInfo.getPointerInfo().getLocation();
                    // dx and dy are relative to the current pointer position. A missing value
                    // reads as 0.
                    robot.mouseMove(at.x + p.optInt("dx"), at.y + p.optInt("dy"));
                }
                case "click" -> {
                    int button = "right".equals(p.optString("button")) ? InputEvent.BUTTON3_DOWN_MASK : InputEvent.BUTTON1_DOWN_MASK;
                    robot.mousePress(button);
                    robot.mouseRelease(button);
                }
                // A missing amount reads as 0 wheel notches.
                case "scroll" -> robot.mouseWheel(p.optInt("amount"));
                // Unknown or missing actions are ignored.
                default -> { }
            }
        } catch (Exception e) {
            System.err.println("[RemoteInputHandler] Remote input ignored: " + e);
        }
    }
}
