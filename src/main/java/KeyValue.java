/**
 * Holds one string key and one string value, both starting empty.
 */
public class KeyValue {
    String key = "";
    String value = "";

    public KeyValue() {
    }
}
