/**
 * Holds an id, a data-type code and a name parsed from the first three fields of a split string.
 */
public class APIEntry {
    final int id;
    final int dataType;
    final String name;

    public APIEntry(String[] params) {
        this.id = Integer.valueOf(params[0]);
        this.dataType = Integer.valueOf(params[1]);
        this.name = params[2];
    }
}
