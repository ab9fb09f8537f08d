/*
 * Stand-in for an attribute of a player: a base value, 20 by default, that tells its owner of each
 * change so the stand-in server can print it.
 */
package org.bukkit.attribute;

import java.util.function.DoubleConsumer;

public class AttributeInstance {
    private final DoubleConsumer onChange;
    private double baseValue = 20;

    public AttributeInstance(DoubleConsumer onChange) {
        this.onChange = onChange;
    }

    public double getBaseValue() {
        return baseValue;
    }

    public void setBaseValue(double value) {
        baseValue = value;
        onChange.accept(value);
    }
}
