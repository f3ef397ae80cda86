/*
 * Plain data holder for session start fields, strings defaulting to empty.
 */
package tech.fenmeria.autotrack.model;

public class SessionStartInfo {
    public String start_time = "";

    public String first_start = "";

    public String mod = "";

    public boolean is_auto = false;

}
