package com.jswutils;

/**
 * android.os.CountDownTimer; the callers create it on the main thread, where onTick and onFinish
 * then run.
 */
public abstract class CountDownTimer extends android.os.CountDownTimer {

    public CountDownTimer(long millisInFuture, long countDownInterval) {
        super(millisInFuture, countDownInterval);
    }
}
