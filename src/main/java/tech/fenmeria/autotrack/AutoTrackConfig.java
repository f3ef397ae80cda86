/*
 * Holds biz; a null biz keeps AutoTrackManager's empty default.
 */
package tech.fenmeria.autotrack;

/**
 * Settings of the automatic tracking: the business tag its session events carry.
 */
public class AutoTrackConfig {
    public String biz;
}
