public class APIEntry {
    final int id;
    final int byteLength;
    final String name;

    public APIEntry(String[] params) {
        this.id = Integer.valueOf(params[0]);
        this.byteLength = Integer.valueOf(params[1]);
        this.name = params[2];
    }
}
