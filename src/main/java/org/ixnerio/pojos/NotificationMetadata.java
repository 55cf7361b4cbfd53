/*
 * Immutable key that pairs a name with an op. Its equals and hashCode compare both fields by
 * value, so separately built instances find the same HashMap entry.
 */
package org.ixnerio.pojos;

/**
 * The (name, op) pair a decision notification is shown for; a HashMap key in
 * PMPNotificationManager.
 */
public class NotificationMetadata {

    private final String name;
    private final int op;

    public NotificationMetadata(String name, int op) {
        this.name = name;
        this.op = op;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        NotificationMetadata that = (NotificationMetadata) o;

        if (op != that.op) return false;
        // A null name matches only another null name.
        return name != null ? name.equals(that.name) : that.name == null;
    }

    @Override
    public int hashCode() {
        int result = name != null ? name.hashCode() : 0;
        result = 31 * result + op;
        return result;
    }
}
