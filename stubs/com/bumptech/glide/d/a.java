// Stand-in for Glide's GlideModule interface under its shrunk name.
package com.bumptech.glide.d;

import com.bumptech.glide.f_2;

public interface a {
    void a(f_2 builder);
}
