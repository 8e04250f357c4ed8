/*
 * Immutable value type keyed on one library name: equality, hashing and the printed form depend
 * only on that name.
 */
package app.media2;

public final class MlKitLoggingOptions {

    public final String libraryName;

    public MlKitLoggingOptions(String libraryName) {
        // A null name is stored as is, but it makes equals, hashCode and toString throw
        // NullPointerException.
        this.libraryName = libraryName;
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (obj instanceof MlKitLoggingOptions) {
            return this.libraryName.equals(((MlKitLoggingOptions) obj).libraryName);
        }
        return false;
    }

    @Override
    public final int hashCode() {
        return ((((this.libraryName.hashCode() ^ 1000003) * 1000003) ^ 1231) * 1000003) ^ 1;
    }

    @Override
    public final String toString() {
        String str = this.libraryName;
        int length = str.length();
        StringBuilder sb = new StringBuilder(length + 86);
        sb.append("MLKitLoggingOptions{libraryName=");
        sb.append(str);
        // The flag and the event type appear as fixed text, not read from any field.
        sb.append(", enableFirelog=true, firelogEventType=1}");
        return sb.toString();
    }
}
