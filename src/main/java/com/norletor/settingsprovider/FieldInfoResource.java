/*
 * Describes one field whose name, category, summary, header and footer each come from an Android
 * string resource or a literal string. It also holds a default value, an icon, a default-user
 * query flag and a validation callback. A nonzero resource ID is looked up through the stored
 * Resources and wins over the literal. The stored Resources is read only when an ID is nonzero, so
 * with all IDs at 0 the texts come from the literals alone. Giving the field a validation callback
 * makes the base class treat it as requiring validation.
 */
package com.norletor.settingsprovider;

import android.content.res.Resources;

import com.norletor.settingsprovider.contracts.SettingsContract;
import com.norletor.settingsprovider.validation.FieldValidationCallback;

import java.util.Set;

/**
 * Represents an single field's data, a resource identified version of FieldInfo
 */
public class FieldInfoResource extends FieldInfo {

    private Object defaultValue;
    private ResourceID iconID;
    private boolean queryDefaultUser;

    private int resID;
    private int catResID;
    private int summaryResID;
    private int headerResID;
    private int footerResID;
    private String nameString;
    private String summaryString;
    private String headerString;
    private String footerString;

    private Resources res;
    private FieldValidationCallback validationCallback;

    /**
     * A resource ID of 0 means no resource: the literal string is used instead.
     */
    public FieldInfoResource(String id, String displayType, Type type,
            Set<SettingsContract.FieldFlag> flags, Resources res,
            int resID, String nameString, int catResID,
            int summaryResID, String summaryString, int headerResID, String headerString,
            int footerResID, String footerString, Object defaultValue, ResourceID iconID,
            boolean queryDefaultUser, FieldValidationCallback validationCallback) {
        super(id, displayType, flags);
        // The base constructor leaves type unset, so it is assigned here.
        this.type = type;
        this.res = res;
        this.resID = resID;
        this.nameString = nameString;
        this.catResID = catResID;
        this.summaryResID = summaryResID;
        this.summaryString = summaryString;
        this.headerResID = headerResID;
        this.headerString = headerString;
        this.footerResID = footerResID;
        this.footerString = footerString;
        this.defaultValue = defaultValue;
        this.iconID = iconID;
        this.queryDefaultUser = queryDefaultUser;
        this.validationCallback = validationCallback;
    }

    @Override
    protected boolean isOverrideValidationRequired() {
        // A non-null callback feeds the base class hook, so getFlags encodes RequiresValidation
        // and isValidationRequired returns true.
        return (null != validationCallback);
    }

    public String getName() {
        // There are three levels of fallback. With resID 0 and nameString null, the name is the
        // field ID, so it is never null when the ID is not.
        if (resID != 0) {
            return res.getString(resID);
        } else if (null != nameString) {
            return nameString;
        } else {
            return getID();
        }
    }

    @Override
    public String getCategory() {
        // Unlike the other texts, the category has no literal fallback. Without a resource it is
        // null, and the base toString then prints "null" as the category.
        if (catResID != 0) {
            return res.getString(catResID);
        } else {
            return null;
        }
    }

    public String getSummary() {
        return getStringValue(summaryResID, summaryString);
    }

    public String getHeader() {
        return getStringValue(headerResID, headerString);
    }

    public String getFooter() {
        return getStringValue(footerResID, footerString);
    }

    /**
     * The summary, header and footer share this rule: a resource ID of 0 with a null backing
     * string gives null.
     */
    private String getStringValue(int resourceID, String backingString) {
        if (resourceID != 0) {
            return res.getString(resourceID);
        } else {
            return backingString;
        }
    }

    /**
     * @return defaultValue
     */
    public Object getDefaultValue() {
        return this.defaultValue;
    }

    public ResourceID getIconResource() {
        return this.iconID;
    }

    public FieldValidationCallback getValidationCallback() {
        return validationCallback;
    }

    public final boolean isQueryDefaultUser() {
        return queryDefaultUser;
    }

}
