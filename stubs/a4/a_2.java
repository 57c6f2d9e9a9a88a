/*
 * Stand-in for a Glide internal named in PackageTask's last branch (third-party library piece): a
 * source that refers to its key h.
 */
package a4;

public final class a_2 {
    public final k_2 h;

    public a_2(k_2 h) {
        this.h = h;
    }
}
