/*
 * Holds a media URL, a random UUID made once per instance as an identifier, and a mutable item
 * list that starts empty.
 */
package com.fenvaro.media.matrix.video.editor;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public final class Source {
    public final String url;
    public final String uuid;
    public List items;

    public Source(String url) {
        this.url = url;
        String uuid = UUID.randomUUID().toString();
        this.uuid = uuid;
        this.items = new ArrayList();
    }

    public final String getUuid() {
        return this.uuid;
    }

    public final String getUrl() {
        return this.url;
    }
}
