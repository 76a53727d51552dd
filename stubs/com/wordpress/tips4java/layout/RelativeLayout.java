/*
 * Stand-in for RelativeLayout of tips4java (com.wordpress.tips4java.layout),
 * which no registry reachable here serves. It holds what Super Droplet calls:
 * components laid out along the X axis at their preferred size, the space left
 * over shared among the components added with a Float weight, in proportion
 * to it, a gap in pixels between components, and the height of the container
 * given to each of them.
 */
package com.wordpress.tips4java.layout;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager2;
import java.util.HashMap;
import java.util.Map;

public class RelativeLayout implements LayoutManager2 {

    public static final int X_AXIS = 0;

    private final int gap;
    private final Map<Component, Float> weights = new HashMap<>();

    public RelativeLayout(int axis) {
        this(axis, 0);
    }

    /** @param axis X_AXIS, the only one laid out here */
    public RelativeLayout(int axis, int gap) {
        // The axis argument is ignored and components are always laid out along X, while the
        // tips4java class also accepts Y_AXIS and throws on any other value.
        this.gap = gap;
    }

    @Override
    public void addLayoutComponent(Component component, Object constraints) {
        if (constraints instanceof Float weight) weights.put(component, weight);
    }

    @Override
    public void addLayoutComponent(String name, Component component) {}

    @Override
    public void removeLayoutComponent(Component component) {
        weights.remove(component);
    }

    private Dimension size(Container parent, boolean preferred) {
        Dimension size = new Dimension(0, 0);
        Component[] components = parent.getComponents();
        for (Component component : components) {
            Dimension d = preferred ? component.getPreferredSize() : component.getMinimumSize();
            size.width += d.width;
            size.height = Math.max(size.height, d.height);
        }
        Insets insets = parent.getInsets();
        size.width += Math.max(0, components.length - 1) * gap + insets.left + insets.right;
        size.height += insets.top + insets.bottom;
        return size;
    }

    @Override
    public Dimension preferredLayoutSize(Container parent) {
        return size(parent, true);
    }

    @Override
    public Dimension minimumLayoutSize(Container parent) {
        return size(parent, false);
    }

    @Override
    public Dimension maximumLayoutSize(Container target) {
        return new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE);
    }

    @Override
    public void layoutContainer(Container parent) {
        Insets insets = parent.getInsets();
        Component[] components = parent.getComponents();
        int extra = parent.getWidth() - preferredLayoutSize(parent).width;
        float totalWeight = 0;
        for (Component component : components) totalWeight += weights.getOrDefault(component, 0f);
        int height = parent.getHeight() - insets.top - insets.bottom;
        int x = insets.left;
        for (Component component : components) {
            int width = component.getPreferredSize().width;
            if (totalWeight > 0) width += Math.round(extra * weights.getOrDefault(component, 0f) / totalWeight);
            width = Math.max(0, width);
            component.setBounds(x, insets.top, width, height);
            x += width + gap;
        }
    }

    @Override
    public float getLayoutAlignmentX(Container target) {
        return 0.5f;
    }

    @Override
    public float getLayoutAlignmentY(Container target) {
        return 0.5f;
    }

    @Override
    public void invalidateLayout(Container target) {}
}
