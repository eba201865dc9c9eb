// Stand-in for Fast Android Networking's com.androidnetworking.common.Priority (only the values the app uses).
package com.androidnetworking.common;

public enum Priority {
    MEDIUM, HIGH
}
