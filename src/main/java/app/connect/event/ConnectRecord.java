/*
 * Mutable holder pairing one type's success record with its failure list.
 */
package app.connect.event;

import java.util.List;

public class ConnectRecord {
    public String type;
    public ConnectSuccess success;
    public List<ConnectFail> failures;
}
