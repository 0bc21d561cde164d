package com.ralsator.mac.ui;

import javafx.scene.shape.SVGPath;

/** Builds icons from 24x24 SVG path data. */
public final class Icons {
    private Icons() {}

    /** A new SVGPath of the 24x24 path, scaled to {@code size}. */
    public static SVGPath make(String svgPathData, double size) {
        SVGPath path = new SVGPath();
        path.setContent(svgPathData);
        // Example: size 16 gives scale 0.667. Scaling is a transform, so the layout bounds stay
        // 24x24.
        double scale = size / 24.0;
        path.setScaleX(scale);
        path.setScaleY(scale);
        return path;
    }
}
