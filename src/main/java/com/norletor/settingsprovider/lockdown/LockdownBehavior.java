/*
 * Lists the lockdown rules a settings section can name.
 */
package com.norletor.settingsprovider.lockdown;

/**
 * Who may change a settings section while the unit is locked down.
 */
public enum LockdownBehavior {
    UsersOnly
}
