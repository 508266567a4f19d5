/*
 * TimerTask that, when its timer fires, sends one empty message with the given code to a Handler,
 * so the event is handled on that Handler's thread.
 */
package com.tallelio.webcam;

import android.os.Handler;

import java.util.TimerTask;

public class MyTimerTask extends TimerTask {

    private Handler handler;
    private int message;

    public MyTimerTask(Handler hand, int msg) {
        super();

        handler = hand;
        message = msg;
    }

    @Override
    public void run() {
        handler.sendEmptyMessage(message);
    }
}
