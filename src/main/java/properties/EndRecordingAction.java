/*
 * Three actions, each tied to a text code that toString also returns.
 */
package properties;

public enum EndRecordingAction {
    DELETE("Delete"),PRESERVE("Preserve"),PROMPT("Prompt");

    private final String code;

    EndRecordingAction(String code) {
        this.code = code;
    }

    public String getCode() {
        return this.code;
    }

    /**
     * The match is exact and case-sensitive; unknown or null text gives null.
     */
    public static EndRecordingAction getByCode(String str) {
        for (EndRecordingAction e : EndRecordingAction.values()) {
            if (e.code.equals(str)) {
                return e;
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return this.code;
    }

}
