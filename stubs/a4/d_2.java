/*
 * Stand-in for a Glide internal named in PackageTask's last branch (third-party library piece):
 * holds the Glide instance.
 */
package a4;

public final class d_2 {
    public final com.bumptech.glide.c_2 b;

    public d_2(com.bumptech.glide.c_2 b) {
        this.b = b;
    }
}
