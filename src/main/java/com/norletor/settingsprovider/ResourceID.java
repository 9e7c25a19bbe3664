package com.norletor.settingsprovider;

/**
 * Identifies a resource of a settings field, such as its icon.
 */
public class ResourceID {
}
