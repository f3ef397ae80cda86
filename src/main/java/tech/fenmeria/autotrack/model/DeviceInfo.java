/*
 * Plain data holder for device details; is_auto starts false.
 */
package tech.fenmeria.autotrack.model;

public class DeviceInfo {
    public String time;

    public String is64bit;

    public String user_agent;

    public boolean is_auto = false;
}
