package app.ui;

public final class AuthResult {
    public final String code;
    public final String debugCode;
    public final long expiresAt;
    public final boolean ok;
    public final String token;
    public final String username;

    /**
     * Each set bit in i replaces one argument with its default: 2 code, 4 token, 8 username, 16
     * expiresAt (0), 32 debugCode. ok has no default. For example, mask 62 keeps only ok.
     */
    public AuthResult(boolean z, String str, String str2, String str3, long j, String str4, int i) {
        str = (i & 2) != 0 ? "" : str;
        str2 = (i & 4) != 0 ? "" : str2;
        str3 = (i & 8) != 0 ? "" : str3;
        j = (i & 16) != 0 ? 0L : j;
        str4 = (i & 32) != 0 ? "" : str4;
        this.ok = z;
        this.code = str;
        this.token = str2;
        this.username = str3;
        this.expiresAt = j;
        this.debugCode = str4;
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
        // All string fields are dereferenced here. A null passed with its mask bit clear makes
        // equals and hashCode throw NullPointerException.
        return this.ok == authResult.ok && this.code.equals(authResult.code) && this.token.equals(authResult.token) && this.username.equals(authResult.username) && this.expiresAt == authResult.expiresAt && this.debugCode.equals(authResult.debugCode);
    }

    @Override
    public final int hashCode() {
        // Uses the usual 31-multiplier fold over the fields, in the same order equals compares
        // them.
        return this.debugCode.hashCode() + ((Long.hashCode(this.expiresAt) + ((this.username.hashCode() + ((this.token.hashCode() + ((this.code.hashCode() + (Boolean.hashCode(this.ok) * 31)) * 31)) * 31)) * 31)) * 31);
    }

    @Override
    public final String toString() {
        String str = this.code;
        String str2 = this.token;
        String str3 = this.username;
        long j = this.expiresAt;
        String str4 = this.debugCode;
        return "AuthResult(ok=" + this.ok + ", code=" + str + ", token=" + str2 + ", username=" + str3 + ", expiresAt=" + j + ", debugCode=" + str4 + ")";
    }
}
