/* Stand-in for the RongCloud push channel types, which cannot be had here. */
package io.rong.push;

public enum PushType {
    RONG
}
