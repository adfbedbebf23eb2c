/*
 * Immutable value holding one parsed auth response: the ok flag, a code, token, username, expiry
 * and debug code. Equality covers all six fields. The constructor fills defaults from a bit mask,
 * in the manner of Kotlin default-argument constructors.
 */
package app.ui;

public final class AuthResult {
    public final String code;
    public final String debugCode;
    public final long expiresAt;
    public final boolean ok;
    public final String token;
    public final String username;

    /**
     * Each set bit in defaults replaces one argument with its default: 2 code, 4 token, 8 username,
     * 16 expiresAt (0), 32 debugCode. ok has no default. For example, mask 62 keeps only ok.
     */
    public AuthResult(boolean ok, String code, String token, String username, long expiresAt, String debugCode, int defaults) {
        // When a default bit is set, the passed argument is ignored, so a caller can pass null in
        // that position.
        code = (defaults & 2) != 0 ? "" : code;
        token = (defaults & 4) != 0 ? "" : token;
        username = (defaults & 8) != 0 ? "" : username;
        expiresAt = (defaults & 16) != 0 ? 0L : expiresAt;
        debugCode = (defaults & 32) != 0 ? "" : debugCode;
        this.ok = ok;
        this.code = code;
        this.token = token;
        this.username = username;
        this.expiresAt = expiresAt;
        this.debugCode = debugCode;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof AuthResult)) {
            return false;
        }
        AuthResult authResult = (AuthResult) obj;
        // Strings are compared with equals, and expiresAt and ok by value, so two results parsed
        // from the same response compare equal.
        return this.ok == authResult.ok && this.code.equals(authResult.code) && this.token.equals(authResult.token) && this.username.equals(authResult.username) && this.expiresAt == authResult.expiresAt && this.debugCode.equals(authResult.debugCode);
    }

    @Override
    public final int hashCode() {
        // Combines the field hashes in declaration order with multiplier 31, over the same fields
        // equals compares, so equal results hash alike.
        return this.debugCode.hashCode() + ((Long.hashCode(this.expiresAt) + ((this.username.hashCode() + ((this.token.hashCode() + ((this.code.hashCode() + (Boolean.hashCode(this.ok) * 31)) * 31)) * 31)) * 31)) * 31);
    }

    @Override
    public final String toString() {
        return "AuthResult(ok=" + this.ok + ", code=" + this.code + ", token=" + this.token + ", username=" + this.username + ", expiresAt=" + this.expiresAt + ", debugCode=" + this.debugCode + ")";
    }
}
