package battle;

import ralrarex.android.util.StringUtils;

/**
 * An event script, a row of events.txt: column 0 the script id, which AppData.prepareArray makes
 * the row's index. The id is the message code the script shows (text key "msg" + id).
 */
public final class EventData {
    public int id;

    /** A non-number id throws. */
    public EventData(String line) {
        String[] parts = StringUtils.split(line, "\t", true);
        this.id = Integer.parseInt(parts[0]);
    }
}
