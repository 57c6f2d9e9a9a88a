/*
 * Stand-in for a Glide internal named in PackageTask's last branch (third-party library piece): a
 * key with its model d and its parts.
 */
package a4;

import java.util.List;

public final class k_2 {
    public final Object d;
    private final List<Object> parts;

    public k_2(Object d, List<Object> parts) {
        this.d = d;
        this.parts = parts;
    }

    public List<Object> a() {
        return parts;
    }
}
