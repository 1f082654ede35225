/*
 * Request callback that, after the base handling, feeds a successful result into a list adapter: a
 * List payload is appended element by element, and any other payload is added as one item.
 */
package com.veltadex.moocmate.server.backhandler;

import com.veltadex.moocmate.ui.adapter.BaseAdapter;

import java.util.List;

public class AdapterBackHandler<T> extends DefaultBackHandler<T> {

    private BaseAdapter adapter;

    public AdapterBackHandler(BaseAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public void onRequestSuccess(T data) {
        super.onRequestSuccess(data);
        // For an empty list, the index print is skipped because get(0) would throw, but addAll
        // still runs.
        if (data instanceof List) {
            if (!((List) data).isEmpty()) {
                System.out.println("list " + adapter.indexOf(((List) data).get(0)));
            }
            // 更新 adapter
            adapter.addAll((List) data);
        } else {
            System.out.println("normal " + adapter.indexOf(data));
            adapter.add(data);
        }
    }

}
