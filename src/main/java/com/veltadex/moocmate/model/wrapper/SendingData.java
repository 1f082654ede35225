/*
 * Contract for posts sent in the background: start sending, bind a list position, report state.
 */
package com.veltadex.moocmate.model.wrapper;

public interface SendingData {

    public void start();

    public void bindUI(int position);

    public boolean isSuccess();

    public boolean isFlying();

}
