/*
 * Enumerates three poll kinds: User, GroupRejoin and GroupBlock.
 */
package com.fendavel.banta.classes;

public enum PollType {
    User,
    GroupRejoin,
    GroupBlock
}
