// Stand-in for the platform's answer to one written row.
package kd.isc.iscb.util.connector;

public class Response {
    private final Object id;
    private final SaveDataType type;
    private final Object message;

    public Response(Object id, SaveDataType type, Object message) {
        this.id = id;
        this.type = type;
        this.message = message;
    }

    public Object getId() {
        return id;
    }

    public SaveDataType getType() {
        return type;
    }

    public Object getMessage() {
        return message;
    }
}
