package com.norletor.settingsprovider.validation;

/**
 * Validates the values written to a settings field; a field that has one requires validation.
 */
public interface FieldValidationCallback {
}
