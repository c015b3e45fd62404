// Stand-in for the platform's table actions.
package kd.isc.iscb.util.connector;

public enum TableAction {
    _INSERT, _UPDATE, _DELETE, _SAVE;

    /** The action of that name, else null. */
    public static TableAction find(String name) {
        for (TableAction action : values()) {
            if (action.name().equals(name)) {
                return action;
            }
        }
        return null;
    }
}
