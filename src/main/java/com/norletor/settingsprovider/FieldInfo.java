/*
 * Holds a settings field's ID, display type, flag set, and the type, lockdown behavior and choices
 * that subclasses assign through the protected fields. Subclasses supply the category and can
 * force validation through isOverrideValidationRequired. The flags are copied into an EnumSet at
 * construction, and isDisabled, isValidationRequired and getFlags all read that set.
 */
package com.norletor.settingsprovider;

import com.norletor.settingsprovider.contracts.SettingsContract;
import com.norletor.settingsprovider.lockdown.LockdownBehavior;

import java.util.EnumSet;
import java.util.Map;
import java.util.Set;

public abstract class FieldInfo {

    private String id;
    private String displayType;
    protected Type type;
    private Set<SettingsContract.FieldFlag> flags;
    protected LockdownBehavior lockdownBehavior;
    protected Map<String, Object> choices;

    protected FieldInfo(String id, String displayType, Set<SettingsContract.FieldFlag> flags) {
        this.id = id;
        this.displayType = displayType;
        // A copy of its own, since getFlags adds to it
        this.flags = EnumSet.noneOf(SettingsContract.FieldFlag.class);
        this.flags.addAll(flags);
    }

    public abstract String getCategory();

    public String getID() {
        return this.id;
    }

    public Type getType() {
        return this.type;
    }

    public String getDisplayType() {
        return this.displayType;
    }

    public LockdownBehavior getLockdownBehavior() {
        return lockdownBehavior;
    }

    @Override
    public String toString() {
        return "Field: " + this.id + " (Category: " + this.getCategory() + ") " + this.type + " " + (this.isDisabled() ? "Disabled" : "Enabled");
    }

    public boolean isDisabled() {
        return flags.contains(SettingsContract.FieldFlag.Disabled);
    }

    public int getFlags() {
        // Writes into the stored set rather than a temporary one, so after the first call with the
        // override active, RequiresValidation stays in the set for good.
        if (isOverrideValidationRequired())
            flags.add(SettingsContract.FieldFlag.RequiresValidation);

        return SettingsContract.FieldFlag.encode(flags);
    }

    /**
     * allows child objects to decide if they should always have
     * FieldFlag.RequiresValidation set
     */
    protected boolean isOverrideValidationRequired() {
        return false;
    }

    public boolean isValidationRequired() {
        // An explicit RequiresValidation flag wins; otherwise the subclass hook decides, so a
        // field can need validation even before getFlags has added the flag.
        if (flags.contains(SettingsContract.FieldFlag.RequiresValidation)) {
            return true;
        } else {
            return isOverrideValidationRequired();
        }
    }

    public Map<String, Object> getChoices() {
        return choices;
    }

    public enum Type {
        String, Boolean, Number, Choice, Action;

        /**
         * Action is the only type without a stored value.
         */
        public boolean hasValue() {
            return this != Action;
        }
    }

}
