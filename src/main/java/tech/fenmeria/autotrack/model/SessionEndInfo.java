/*
 * Plain data holder for a session's end time, defaulting to empty.
 */
package tech.fenmeria.autotrack.model;

public class SessionEndInfo {
    public String end_time = "";

    public boolean is_auto = false;
}
