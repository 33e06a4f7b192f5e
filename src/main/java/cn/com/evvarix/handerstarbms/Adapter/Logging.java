package cn.com.evvarix.handerstarbms.Adapter;

/**
 * One event record of the device: its number in the list, the event's name and its time text.
 */
public class Logging {
    private final String serialNumber;
    private final String name;
    private final String content;

    public Logging(String serialNumber, String name, String content) {
        this.serialNumber = serialNumber;
        this.name = name;
        this.content = content;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public String getName() {
        return name;
    }

    public String getContent() {
        return content;
    }
}
