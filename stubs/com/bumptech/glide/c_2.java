/*
 * Stand-in for a Glide internal named in PackageTask's last branch (third-party library piece):
 * g gives the model followed by its parts.
 */
package com.bumptech.glide;

import java.util.ArrayList;
import java.util.List;

public final class c_2 {
    public Object g(Object model, List<?> parts) {
        List<Object> all = new ArrayList<>();
        all.add(model);
        all.addAll(parts);
        return all;
    }
}
