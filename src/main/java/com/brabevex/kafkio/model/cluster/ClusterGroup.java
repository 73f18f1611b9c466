/*
 * Holds the display data of a tree node; type, context and name are fixed at construction, while
 * expanded and color can change. Lombok generates the getters except for the three optional
 * fields, whose hand-written getters wrap nulls in Optional.
 */
package com.brabevex.kafkio.model.cluster;

import java.util.Optional;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.Setter;

/**
 * What one node of the cluster tree stands for: its kind, its cluster (none for the root), its name
 * and how it is drawn. {@link ClusterGroupTreeNode#getGroup()} returns it.
 */
@Getter
public class ClusterGroup {
    private final ClusterGroupHierarchyType type;
    private final ClusterContext clusterContext;
    private final String name;
    @Setter
    private boolean expanded;
    @Getter(AccessLevel.NONE)
    private final String iconName;
    @Getter(AccessLevel.NONE)
    private final String description;
    /**
     * Not set by the constructor, so getColor stays empty until setColor is called.
     */
    @Getter(AccessLevel.NONE)
    @Setter
    private String color;

    public ClusterGroup(ClusterGroupHierarchyType type, ClusterContext clusterContext, String name,
                        String iconName, String description) {
        this.type = type;
        this.clusterContext = clusterContext;
        this.name = name;
        this.iconName = iconName;
        this.description = description;
    }

    /** The name of an {@code IconCatalog.Icon} constant. */
    public Optional<String> getIconName() {
        return Optional.ofNullable(iconName);
    }

    /**
     * Empty when the constructor got null.
     */
    public Optional<String> getDescription() {
        return Optional.ofNullable(description);
    }

    public Optional<String> getColor() {
        return Optional.ofNullable(color);
    }
}
