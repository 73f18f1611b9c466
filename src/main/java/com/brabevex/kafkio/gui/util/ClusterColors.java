/*
 * Static helpers that read the color string from the cluster properties. hasColor treats null and
 * blank as no color, and colorFor and colorMarker build on it.
 */
package com.brabevex.kafkio.gui.util;

import com.brabevex.kafkio.model.cluster.ClusterContext;

import javafx.scene.paint.Color;
import javafx.scene.shape.Polygon;
import javafx.scene.shape.Shape;

/**
 * The color a cluster is given in its settings, a CSS color such as "#ff8800".
 */
public final class ClusterColors {

    private ClusterColors() {
    }

    public static boolean hasColor(ClusterContext cluster) {
        String color = colorOf(cluster);
        return color != null && !color.isBlank();
    }

    public static String colorOf(ClusterContext cluster) {
        return cluster.getClusterProperties().getColor();
    }

    /** The color, or null for a cluster without one. */
    public static Color colorFor(ClusterContext cluster) {
        // Color.web parses the string and throws IllegalArgumentException for text it cannot read.
        return hasColor(cluster) ? Color.web(colorOf(cluster)) : null;
    }

    /** A corner triangle in the cluster's color. */
    public static Shape colorMarker(ClusterContext cluster) {
        // A right triangle whose two 14-pixel legs run along the top edge and the left edge.
        Polygon marker = new Polygon(0, 0, 14, 0, 0, 14);
        marker.setFill(colorFor(cluster));
        marker.getStyleClass().add("cluster-color-marker");
        return marker;
    }
}
