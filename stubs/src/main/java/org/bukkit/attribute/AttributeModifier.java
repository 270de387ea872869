// Stand-in for Paper's org.bukkit.attribute.AttributeModifier: an amount applied by an operation in a slot.
package org.bukkit.attribute;

import java.util.UUID;
import org.bukkit.inventory.EquipmentSlot;

/**
 * Only the amount and the operation can be read back, while Bukkit also exposes the id, name and
 * slot.
 */
public final class AttributeModifier {
    public enum Operation {
        ADD_NUMBER,
        ADD_SCALAR,
        MULTIPLY_SCALAR_1
    }

    private final UUID uniqueId;
    private final String name;
    private final double amount;
    private final Operation operation;
    private final EquipmentSlot slot;

    public AttributeModifier(UUID uniqueId, String name, double amount, Operation operation, EquipmentSlot slot) {
        this.uniqueId = uniqueId;
        this.name = name;
        this.amount = amount;
        this.operation = operation;
        this.slot = slot;
    }

    public double getAmount() {
        return amount;
    }

    public Operation getOperation() {
        return operation;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof AttributeModifier that && uniqueId.equals(that.uniqueId) && name.equals(that.name)
                && amount == that.amount && operation == that.operation && slot == that.slot;
    }

    @Override
    public int hashCode() {
        return uniqueId.hashCode();
    }
}
