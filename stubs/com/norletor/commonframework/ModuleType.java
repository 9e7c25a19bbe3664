/*
 * Stand-in for the board framework's module types.
 */
package com.norletor.commonframework;

public enum ModuleType {
    Education, Enterprise
}
